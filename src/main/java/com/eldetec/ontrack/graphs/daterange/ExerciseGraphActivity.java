/*
 * Exercise graph screen that draws one line per exercise sub type through
 * SubTypesCalculateDataTask. It reports TYPE_SHORT_FILTER as its filter type.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.Constants;
import com.torvifen.canone.CanOne;

/**
 * Graph showing exercise entries for a range of dates.
 * 
 */
public class ExerciseGraphActivity extends AbstractTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Passes this page's state string to CanOne.logState each time the screen resumes.
		CanOne.logState(getString(R.string.canone_state_exercise_graph_page));
	}

	@Override
	protected AbstractCalculateDataTask getCalculateDataRunnable() {
		// getEntryType is passed along, so the task and the screen use the same exercise type.
		return new SubTypesCalculateDataTask(getApplication(),getBaseCalendar(),getEntryType());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyColorSettings();
	}
	@Override
	public void onStart() {
	    super.onStart();
	    // Colours are applied again on every start, after onCreate has applied them once.
	    applyColorSettings();
	}	
	
	@Override
	public EntryType getEntryType() {
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_EXERCISE);
	}

	@Override
	protected int getFilterType() {
		// Short filter, as for the medication graph; the HbA1c and weight graphs return the long
		// one.
		return Constants.TYPE_SHORT_FILTER;
	}
}
