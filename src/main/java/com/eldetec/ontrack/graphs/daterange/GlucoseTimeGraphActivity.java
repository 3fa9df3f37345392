/*
 * Base for glucose graph screens. It fixes the entry type to glucose and, when the highlight-goal
 * preference is on, shades the graph between the stored goal minimum and maximum.
 */
package com.eldetec.ontrack.graphs.daterange;

import com.eldetec.android.graph.LineGraph;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;

/**
 * Abstract graph activity to allow sub-classes to share glucose specific functionality.
 * 
 */

public abstract class GlucoseTimeGraphActivity extends AbstractTimeGraphActivity {

	@Override
	public EntryType getEntryType() {
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
	}
	
	@Override
	protected void setLowHighRange(LineGraph graph) {
		EntryContext ec = new EntryContext(this);
		// With the preference off or absent, the graph's range is left untouched.
		if (ec.getPreferences().getBoolean(getString(R.string.highlight_goal_preference_key), false)) {
			EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
			// Goal bounds are stored as raw longs and converted with toActualValue, the same
			// conversion the tasks apply to entry values, so the band uses the plotted unit; a
			// missing key reads as 0 before conversion.
			double lowBound = entryType.toActualValue(ec,ec.getPreferences().getLong(getString(R.string.goal_minimum_preference_key), 0));
			double highBound = entryType.toActualValue(ec,ec.getPreferences().getLong(getString(R.string.goal_maximum_preference_key), 0));
			graph.setLowHighRange((float)lowBound, (float)highBound);
		}
	}
}
