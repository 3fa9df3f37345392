/*
 * Glucose graph screen that plots every glucose entry as its own point at its fractional day
 * offset from the base date, through SingleCalculateDataTask. The glucose type and goal-range
 * shading come from GlucoseTimeGraphActivity.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.torvifen.canone.CanOne;

/**
 * Graph showing glucose levels for a range of dates.
 * 
 */
public class GlucoseGraphActivity extends GlucoseTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState(getString(R.string.canone_state_glucose_graph_page));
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
	public AbstractCalculateDataTask getCalculateDataRunnable() {
		// getEntryType here resolves to the glucose type fixed by the parent class.
		return new SingleCalculateDataTask(getApplication(),getBaseCalendar(),getEntryType());
	}
}
