/*
 * Weight graph screen that plots each weight entry as a point at its fractional day offset from
 * the base date, through SingleCalculateDataTask. It chooses the long filter type.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.Constants;
import com.torvifen.canone.CanOne;

/**
 * Graph showing weight levels for a range of dates.
 * 
 */
public class WeightGraphActivity extends AbstractTimeGraphActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Logs this page's state string through CanOne.logState on each resume.
		CanOne.logState(getString(R.string.canone_state_weight_bytime_graph_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyColorSettings();
	}
	@Override
	public void onStart() {
	    super.onStart();
	    // Colours are applied again each time the activity starts, not only on creation.
	    applyColorSettings();
	}
	
	@Override
	protected AbstractCalculateDataTask getCalculateDataRunnable() {
		// getEntryType is passed along, so the task reads weight rows only.
		return new SingleCalculateDataTask(getApplication(),getBaseCalendar(),getEntryType());
	}
	
	@Override
	public EntryType getEntryType() {
		// This type drives the task built above, since getCalculateDataRunnable passes
		// getEntryType to it.
		return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_WEIGHT);
	}
	
	@Override
	protected int getFilterType() {
		// Same filter type as HbA1cGraphActivity; sub type graphs return TYPE_SHORT_FILTER.
		return Constants.TYPE_LONG_FILTER;
	}
}
