/*
 * Carbohydrate graph screen that plots one value per day, the sum of that day's food entries,
 * through a DailyCalculateDataTask switched to total mode.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

/**
 * Graph showing daily carbohydrate total for a range of dates.
 * 
 */
public class FoodDailyTotalGraphActivity extends AbstractTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Logs this page's state string through CanOne.logState on every resume.
		CanOne.logState(getString(R.string.canone_state_carbs_daily_graph_page));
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
		DailyCalculateDataTask calculatable = new DailyCalculateDataTask(getApplication(),getBaseCalendar(),EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_FOOD));
		// MODE_TOTAL makes each point the day's sum instead of the default mean; it has to be set
		// before the task's buildData runs.
		calculatable.setMode(DailyCalculateDataTask.MODE_TOTAL);
		return calculatable;
	}
	
	@Override
	public EntryType getEntryType() {
		// Returns the same food type the task above is built with, so the screen and its data
		// agree.
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_FOOD);
	}
}
