/*
 * Medication graph screen that draws one line per medication sub type through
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
 * Graph showing medication for a range of dates.
 * 
 */
public class MedicationGraphActivity extends AbstractTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Logs this page's state string through CanOne.logState whenever the screen resumes.
		CanOne.logState(getString(R.string.canone_state_medications_graph_page));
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
		// One line per medication sub type; the task drops entries whose sub type cannot be
		// loaded.
		return new SubTypesCalculateDataTask(getApplication(),getBaseCalendar(),getEntryType());
	}
	
	@Override
	public EntryType getEntryType() {
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_MEDICATION);
	}
	
	@Override
	protected int getFilterType() {
		return Constants.TYPE_SHORT_FILTER;
	}
}
