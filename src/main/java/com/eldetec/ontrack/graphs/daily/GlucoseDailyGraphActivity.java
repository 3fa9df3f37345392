/*
 * Daily glucose graph. It supplies the glucose entry type and a SingleDailyCalculateDataTask that
 * starts at the base calendar time for the selected range. It applies the saved color style, and
 * when the goal-highlight preference is on, it marks the band from the goal minimum to the goal
 * maximum on the graph.
 */
package com.eldetec.ontrack.graphs.daily;

import android.os.Bundle;

import com.eldetec.android.graph.LineGraph;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

public class GlucoseDailyGraphActivity extends AbstractDailyGraphActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// Track state
		CanOne.logState(getString(R.string.canone_state_glucose_bytime_graph_page));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyColorSettings();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reapplied on every start, so a style changed on another graph screen shows when the user
		// returns here.
		applyColorSettings();
	}
	
	@Override
	protected AbstractCalculateDataTask getCalculateDataRunnable() {
		return new SingleDailyCalculateDataTask(getApplication(), getBaseCalendar().getTimeInMillis(), getEntryType());
	}

	@Override
	public EntryType getEntryType() {
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
	}
	
	@Override
	protected void setLowHighRange(LineGraph graph) {
		EntryContext ec = new EntryContext(this);
		if (ec.getPreferences().getBoolean(getString(R.string.highlight_goal_preference_key), false)) {
			EntryType glucoseType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
			// Goals are stored as longs and converted by the glucose type; a missing goal reads as
			// 0.
			double low = glucoseType.toActualValue(ec, ec.getPreferences().getLong(getString(R.string.goal_minimum_preference_key), 0));
			double high = glucoseType.toActualValue(ec, ec.getPreferences().getLong(getString(R.string.goal_maximum_preference_key), 0));
			graph.setLowHighRange((float) low, (float) high);
		}
	}

}
