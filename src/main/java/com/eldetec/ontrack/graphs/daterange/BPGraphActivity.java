/*
 * Blood pressure graph. Each load builds a BPCalculateDataTask from the current range's base
 * calendar, the y axis is labelled with plain numbers, and a page state is logged on resume.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.os.Bundle;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

public class BPGraphActivity extends AbstractTimeGraphActivity {

    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState(getString(R.string.canone_state_bp_graph_page));
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyColorSettings();
	}

	@Override
    public void onStart() {
		super.onStart();

		// Reapplied on every start, so a style changed in another graph activity shows on return.
		applyColorSettings();		
	}
 
	@Override
	protected boolean isLabelFormattedValue() {
		return false;
	}

	@Override
	protected 	AbstractCalculateDataTask getCalculateDataRunnable() {
		return new BPCalculateDataTask(getApplication(), getBaseCalendar());
	}

    @Override
    public EntryType getEntryType() {
        return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_BP);
    }
}
