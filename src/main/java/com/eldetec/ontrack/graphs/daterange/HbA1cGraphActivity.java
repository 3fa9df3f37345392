/*
 * HbA1c graph screen that plots each HbA1c entry as a point at its fractional day offset from the
 * base date, through SingleCalculateDataTask. It reports TYPE_LONG_FILTER as its filter type.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.Constants;
import com.torvifen.canone.CanOne;

/**
 * Graph showing HbA1c levels for a range of dates.
 * 
 */
public class HbA1cGraphActivity extends AbstractTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		CanOne.logState(getString(R.string.canone_state_hba1c_bytime_graph_page));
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
		// getEntryType is passed along, so the task reads HbA1c rows only.
		return new SingleCalculateDataTask(getApplication(),getBaseCalendar(),getEntryType());
	}
	
	@Override
	public EntryType getEntryType() {
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_HBA1C);
	}
	
	@Override
	protected int getFilterType() {
		// Long filter, shared with the weight graph; the exercise and medication graphs return the
		// short one.
		return Constants.TYPE_LONG_FILTER;
	}
}
