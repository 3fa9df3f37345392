/*
 * Wires the dashboard buttons to their screens and refreshes the glucose averages each time the
 * screen becomes visible. Add opens either the managed quick-add dialog or AddEntryHelper's add
 * dialog, depending on the stored add preference; every other button starts its activity through
 * plug. The averages come from the database, are formatted by the glucose EntryType, and are
 * coloured against the goal bounds read from preferences.
 */
package com.eldetec.ontrack;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.AverageStatistics;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.graphs.GraphsActivity;
import com.eldetec.ontrack.reports.ReportsActivity;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.AddEntryHelper;

/**
 * The start screen when the home-screen setting is "dashboard": buttons to add, edit (the history
 * list), reports, graphs, tools and settings, and the glucose averages of today, the last 7 days
 * and the last month, in the highlight colour when outside the goal range.
 */
public class DashboardActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the add preference at PREFERENCE_ADD, showDialog creates the dialog once
				// through onCreateDialog and refreshes it through onPrepareDialog on each show;
				// any other value goes to the helper's own dialog.
				if (AddEntryHelper.PREFERENCE_ADD.equals(AddEntryHelper.getAddPreferenceType(getApplicationContext()))) {
					showDialog(AddEntryHelper.DIALOG_QUICK_ADD);
				} else {
					AddEntryHelper.showAddDialog(DashboardActivity.this);
				}
			}
		});
		plug(R.id.btnEdit, EditListActivity.class);
		plug(R.id.btnReport, ReportsActivity.class);
		plug(R.id.btnGraph, GraphsActivity.class);
		plug(R.id.btnTools, ToolsActivity.class);
		plug(R.id.btnSettings, EditPreferencesActivity.class);
	}

	private void plug(int id, final Class<?> activity) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), activity));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so entries changed on another screen show in the averages when the
		// user comes back.
		updateStatistics();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is not checked, because the quick-add dialog is the only managed dialog this
		// screen shows.
		return AddEntryHelper.createQuickAddDialog(this);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AddEntryHelper.prepareQuickAddDialog(dialog, this);
	}

	private void updateStatistics() {
		EntryContext ec = new EntryContext(this);
		EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
		// Both bounds stay 0 when highlighting is off, and showAverage treats a 0 bound as unset,
		// so nothing is highlighted.
		double low = 0;
		double high = 0;
		if (ec.getPreferences().getBoolean(getString(R.string.highlight_goal_preference_key), false)) {
			low = entryType.toActualValue(ec, ec.getPreferences().getLong(getString(R.string.goal_minimum_preference_key), 0));
			high = entryType.toActualValue(ec, ec.getPreferences().getLong(getString(R.string.goal_maximum_preference_key), 0));
		}
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			AverageStatistics averages = dbh.getEntryDAO().getAverages(EntryTypeFactory.TYPE_GLUCOSE);
			showAverage(R.id.txtDaily, averages.getDaily(), ec, entryType, low, high);
			showAverage(R.id.txtWeekly, averages.getWeekly(), ec, entryType, low, high);
			showAverage(R.id.txtMonthly, averages.getMonthly(), ec, entryType, low, high);
		} finally {
			dbh.close();
		}
	}

	private void showAverage(int id, double value, EntryContext ec, EntryType entryType, double low, double high) {
		TextView text = (TextView) findViewById(id);
		// Example: with bounds 4.0 and 8.0, an average of 9.1 lies above high and 3.5 lies below
		// low.
		boolean outOfRange = (high > 0.0 && value > high) || (low > 0.0 && value < low);
		// No entries in the period gives 0, shown as "-".
		text.setText(value == 0 ? "-" : entryType.getFormattedValue(ec, value));
		// The value != 0 test keeps an empty period from being highlighted, since 0 would
		// otherwise fall below any positive low bound.
		text.setTextColor(getResources().getColor(value != 0 && outOfRange ? R.color.highlight_color : R.color.text_color_dark));
	}
}
