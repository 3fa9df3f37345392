/*
 * Base screen for two-column reports that shows name/value rows in a list with alternating row
 * colours, and lets the user pick a date range for them in a filter dialog. Subclasses supply the
 * titles, a SQL query and a formatter for each cell. getData runs the query and builds one map per
 * result row, and initialize binds those maps to the list through a SimpleAdapter. The chosen
 * range code is saved in this activity's preferences and read back in onCreate before the first
 * initialize. Changing the range saves the new code and rebuilds the whole list.
 */
package com.eldetec.ontrack.reports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class AbstractTwoValueReportActivity extends BaseActivity {
	
	// Dialogs
	private static final int
	DIALOG_FILTER 	= 0;
	
	// Preferences
	private static final String
	PREFS_DATE_RANGE = "date.range";

	/**
	 * Simple Adapter Keys
	 */
	public static final String 
	KEY_NAME = "name",
	KEY_VALUE = "value";
	
	/**
	 * FROM_ITEMS and TO_ITEMS are paired by index: the map value under KEY_NAME goes to item_name
	 * and the value under KEY_VALUE goes to item_value, so both arrays must keep the same order.
	 */
	private static final String[] FROM_ITEMS = {
		KEY_NAME,
		KEY_VALUE
	};
	
	private static final int[] TO_ITEMS = {
		R.id.item_name,
		R.id.item_value
	};
	
	
	/**
	 * Range code, which is also the item position in the filter dialog's spinner: 0 today, 1 last
	 * week, 2 last thirty days, 3 last ninety days.
	 */
	private int dateRange = 2; //30 days
	private SimpleAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.two_item_report);
		findViewById(R.id.top_bar_icon_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The saved range is read before initialize, so the first query already uses it;
		// getPreferences is scoped to the activity class, so each report keeps its own range.
		dateRange = getPreferences(0).getInt(PREFS_DATE_RANGE, 2);
		findViewById(R.id.top_bar_filter_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_FILTER);
			}
		});
		// Runs before the rest of a subclass's onCreate, because subclasses call super.onCreate
		// first.
		initialize();
	}
	
	/**
	 * Runs the report query synchronously and replaces the list's adapter with a new one each
	 * time; setDateRange calls it again to reload the rows.
	 */
	protected void initialize(){
		TextView txtName = (TextView) findViewById(R.id.title_name);
		txtName.setText(getNameTitle());
		TextView txtValue = (TextView) findViewById(R.id.title_value);
		txtValue.setText(getValueTitle());
		

		//
		// create table
		//
		ListView lv = (ListView) findViewById(R.id.list_items);

		ArrayList<LinkedHashMap<String, String>> list = getData();

		adapter = new SimpleAdapter(this, list, R.layout.two_item_layout,
				FROM_ITEMS, TO_ITEMS) {
			// Rows are display-only: every item is reported as disabled, so none can be clicked or
			// selected.
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Log.d("Report", "Retrieved view " + view.getClass().getName());
				// Positions 0, 2, 4 get row_color and positions 1, 3, 5 get alternate_row_color;
				// both branches set a colour because a recycled convertView keeps its old
				// background.
				if (position % 2 != 0) {
					view.setBackgroundColor(getResources().getColor(R.color.alternate_row_color));
				} else {
					view.setBackgroundColor(getResources().getColor(R.color.row_color));
				}
				return view;
			}
		};

		lv.setAdapter(adapter);
		setTitle(getReportTitle() + " - " + getDateRangeAsString());
	}
	
	public int getDateRange(){
		return dateRange;
	}
	
	/**
	 * Does nothing when the same code is chosen again; otherwise it commits synchronously, reloads
	 * the value and rebuilds the list so the new range takes effect at once.
	 */
	public void setDateRange(int value){
		if (dateRange != value){
			dateRange = value;
			SharedPreferences.Editor edit = getPreferences(0).edit();
			edit.putInt(PREFS_DATE_RANGE, dateRange);
			edit.commit();
			dateRange = getPreferences(0).getInt(PREFS_DATE_RANGE, 2);
			initialize();
		}
	}
	
	/**
	 * Maps the range code to a day count: 0 (today)→0, 1→7, 2→30, 3→90. Any other code gives 1.
	 */
	protected int getDayRangeTotalDays(){
		int days;
		switch(getDateRange()){
		case 0: {
			days = 0;
			break;
		}
		case 1: {
			days = 7;
			break;
		}
		case 2: {
			days = 30;
			break;
		}
		case 3: {
			days = 90;
			break;
		}
		default:{
			days = 1;
		}}
		return days;
	}
	
	/**
	 * Codes 1 to 3 have their own labels, while 0 and any unknown code are labelled today;
	 * getDayRangeTotalDays, however, gives 1 day for an unknown code.
	 */
	protected String getDateRangeAsString(){
		String rangeName;
		switch(getDateRange()){
		case 1: {
			rangeName = getString(R.string.last_week);
			break;
		}
		case 2: {
			rangeName = getString(R.string.last_thirty_days);
			break;
		}
		case 3: {
			rangeName = getString(R.string.last_ninety_days);
			break;
		}
		default:{
			rangeName = getString(R.string.today);
		}}
		return rangeName;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		View spinnerView = LayoutInflater.from(this).inflate(
				R.layout.simple_spinner_editor, null);
		final Spinner spinner = (Spinner) spinnerView
				.findViewById(R.id.sprDateRange);
		String[] ranges = new String[] { getString(R.string.today),
				getString(R.string.last_week),
				getString(R.string.last_thirty_days),
				getString(R.string.last_ninety_days) };
		ArrayAdapter<String> rangesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ranges);
		spinner.setAdapter(rangesAdapter);
		spinner.setPromptId(R.string.date_range);
		rangesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setSelection(dateRange);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.filter)
				.setView(spinnerView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								setDateRange(spinner.getSelectedItemPosition());
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}
	
	
	/**
	 * Sub classes should override to return the name column title
	 */
	protected abstract String getNameTitle();
	
	/**
	 * Sub classes should override to return the value column title
	 */
	protected abstract String getValueTitle();
	/**
	 * Sub classes should override to return the report title
	 */
	protected abstract String getReportTitle();
	
	/**
	 * Sub classes should override to return the SQL Query
	 */
	protected abstract String getSQL();
	
	/**
	 * Sub classes should override to return Cell value for a given Data Column
	 */
	protected abstract String getFormattedValue(EntryContext ec, String column, Cursor cursor);
	
	protected SimpleAdapter getAdapter(){
		return adapter;
	}
	
	/**
	 * An empty result gives an empty list; the cursor and helper are closed in finally even if the
	 * query or a formatter throws.
	 */
	protected ArrayList<LinkedHashMap<String, String>> getData(){
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String, String>>();
		Cursor cursor = null;
		EntryContext ec = new EntryContext(this);
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			cursor = dbh.getReadableDatabase().rawQuery(getSQL(), null);
			// The cursor starts before the first row; move(1) advances one row and returns false
			// after the last row.
			while (cursor.move(1)) {
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				map.put(KEY_NAME, getFormattedValue(ec, KEY_NAME, cursor));
				map.put(KEY_VALUE, getFormattedValue(ec, KEY_VALUE, cursor));
				list.add(map);
				
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
			dbh.close();
		}
		return list;
	}
}
