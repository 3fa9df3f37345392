/*
 * Pulse graph screen that plots each pulse entry as a point at its fractional day offset from the
 * base date, through SingleCalculateDataTask. It keeps the filter type of
 * AbstractTimeGraphActivity, since it does not override getFilterType.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

/**
 * Graph showing pulse levels for a range of dates.
 * 
 */
public class PulseGraphActivity extends AbstractTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState(getString(R.string.canone_state_pulse_bytime_graph_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyColorSettings();
	}
	@Override
	public void onStart() {
	    super.onStart();
	    applyColorSettings();
	}

	@Override
	protected AbstractCalculateDataTask getCalculateDataRunnable() {
		// getEntryType is passed along, so the task reads pulse rows only.
		return new SingleCalculateDataTask(getApplication(),getBaseCalendar(),getEntryType());
	}
	
	@Override
	public EntryType getEntryType() {
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_PULSE);
	}
}
