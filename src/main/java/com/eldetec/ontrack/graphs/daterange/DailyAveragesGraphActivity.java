/*
 * Glucose graph screen that plots one value per day, the mean of that day's glucose entries. It
 * takes the glucose entry type and the goal-range shading from GlucoseTimeGraphActivity and
 * supplies a DailyCalculateDataTask in its default average mode.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

/**
 * Graph showing daily glucose averages for a range of dates.
 * 
 */
public class DailyAveragesGraphActivity extends GlucoseTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState(getString(R.string.canone_state_glucose_daily_graph_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Colour settings are applied here once and again in onStart, each time the activity
		// becomes visible.
		applyColorSettings();
	}
	@Override
	public void onStart() {
	    super.onStart();
	    applyColorSettings();
	}
	@Override
	public AbstractCalculateDataTask getCalculateDataRunnable() {
		return new DailyCalculateDataTask(getApplication(),getBaseCalendar(),EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE));
	}
}
