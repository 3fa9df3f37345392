/*
 * Glucose averages report that replaces the base query with five fixed rows: today's, weekly,
 * monthly and three-month averages, followed by an estimated HA1C computed from the three-month
 * average. The filter button is hidden, so the date range has no effect here. After each base
 * initialize it attaches a GlucoseViewBinder to the new adapter. A slide-in menu is opened from
 * the top bar, and its open state is a static flag shared by every instance of this class. Back
 * closes an open menu before it leaves the screen.
 */
package com.eldetec.ontrack.reports;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.ontrack.EditPreferencesActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.AverageStatistics;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.torvifen.canone.CanOne;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AverageStatisticsActivity extends AbstractTwoValueReportActivity {
	private EntryType entryType;
	/**
	 * At least one integer digit and exactly one fraction digit, so 12 shows as "12.0".
	 */
	private static final DecimalFormat FORMAT_HA1C = new DecimalFormat("###0.0");	
	
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_glucose_stats_page));
	}	

	/**
	 * The constructor runs before onCreate, so entryType is already set when the base onCreate
	 * calls initialize and getData.
	 */
	public AverageStatisticsActivity() {
		// glucose entry type
		entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
	}
	
	/**
	 * V40 menu is opened
	 */
	private static boolean menu_opened = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class has already loaded the rows at this point; the lines below only adjust
		// the top bar and menu.
		super.onCreate(savedInstanceState);
		
		// set "Statistics" page title.
		((TextView)findViewById(R.id.top_bar_title)).setText(R.string.average_statistics_report);
		
		// hide filter button
		findViewById(R.id.top_bar_filter_btn).setVisibility(View.GONE);
		
		// init V40 menu
		initMenu();
		
		// hide V40 menu
		showHideMenu();
	}
	
	@Override
	protected void initialize(){
		super.initialize();
		// Has to run after super.initialize, because getAdapter returns the adapter that call just
		// created and each reload creates a new one.
		getAdapter().setViewBinder(new GlucoseViewBinder(this));
	}
	

	@Override
	protected String getFormattedValue(EntryContext ec, String column, Cursor cursor){
		// Returns null because the overridden getData builds every cell itself and never calls
		// this method.
		return null;
	}
	

	@Override
	protected String getNameTitle() {
		return getString(R.string.average);
	}

	@Override
	protected String getValueTitle() {
		return getString(R.string.value);
	}


	@Override
	protected String getReportTitle() {
		return getString(R.string.average_statistics_report);
	}

	@Override
	protected String getSQL() {
		// Returns null because the overridden getData never runs a query string.
		return null;
	}
	

	
	@Override
	protected ArrayList<LinkedHashMap<String, String>> getData(){
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String, String>>();
		EntryContext ec = new EntryContext(this);
		DatabaseHelper mdb = new DatabaseHelper(this);
		try {
			// All four averages come from a single DAO call, so the rows are consistent with each
			// other.
			AverageStatistics averages = mdb.getEntryDAO().getAverages(EntryTypeFactory.TYPE_GLUCOSE);
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			
			map.put(KEY_NAME, getString(R.string.todays_average));
			map.put(KEY_VALUE, entryType.getFormattedValue(ec, averages.getDaily()));
			list.add(map);
			
			map = new LinkedHashMap<String, String>();
			map.put(KEY_NAME, getString(R.string.week_average));
			map.put(KEY_VALUE, entryType.getFormattedValue(ec, averages.getWeekly()));
			list.add(map);
			
			map = new LinkedHashMap<String, String>();
			map.put(KEY_NAME, getString(R.string.month_average));
			map.put(KEY_VALUE, entryType.getFormattedValue(ec, averages.getMonthly()));
			list.add(map);
			
			map = new LinkedHashMap<String, String>();
			map.put(KEY_NAME, getString(R.string.three_month_average));
			map.put(KEY_VALUE, entryType.getFormattedValue(ec, averages.getThreeMonth()));
			list.add(map);
			
			map = new LinkedHashMap<String, String>();
			map.put(KEY_NAME, getString(R.string.estimated_ha1c));
			double ha1c = GlucoseType.getHA1C(ec, averages.getThreeMonth());
			// One decimal place, e.g. 6.57 shows as "6.6". "%" is appended only when the displayed
			// unit is UNIT_IMPERIAL.
			map.put(KEY_VALUE, FORMAT_HA1C.format(ha1c) + (GlucoseType.getDisplayedUnit(ec) == GlucoseType.UNIT_IMPERIAL ? "%" : ""));
			list.add(map);
		} finally {
			// Only the helper needs closing, since no cursor is held here.
			mdb.close();
		}
		return list;
	}
	
	//=============================
	//START v40 MENU
	//=============================
	
	/**
	 * Shows or hides the V40 menu
	 */
	protected void showHideMenu(){
		// menu_opened is static, so a new instance of this screen starts with whatever state the
		// last one left.
		View menu_view = findViewById(R.id.v40_menu);
		if (menu_opened){
			menu_view.setVisibility(View.VISIBLE);
		}
		else{
			menu_view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Init V40 menu - add button handlers
	 */
	protected void initMenu(){
		
		//handler for menu buttons and outer area clicks
		OnClickListener clck_lsnr_4_menu = new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The menu button opens the menu; any other tap (top icon, menu background or
				// either menu item) does its action and then closes the menu.
				View menu_view = findViewById(R.id.v40_menu);
				if(menu_view != null) {
					if (v == findViewById(R.id.top_bar_menu_btn)) {
						menu_opened = true;
					}
					else {
						if (v == findViewById(R.id.top_bar_icon)) {
							// When the menu is open, onBackPressed only closes it, so the icon
							// does not leave the screen; when the menu is closed, the activity
							// finishes.
							onBackPressed();							
						} else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
							// redirecting the user to the Preferences Activity via intent
							startActivityForResult(new Intent(getApplicationContext(), EditPreferencesActivity.class), 1);
						} else if (v == menu_view.findViewById(R.id.v40_menu_settings)) {
							// redirecting the user to the Help Activity via intent
							startActivity(new Intent(getApplicationContext(), HelpActivity.class));
						}
						//menu closed in any case
						menu_opened = false;
					}
					showHideMenu();
				}
			}			
		};

		// setting up control handlers
		View menu_view = findViewById(R.id.v40_menu);
				
		// hiding unnecessary menu items 
		menu_view.findViewById(R.id.v40_menu_separator_2).setVisibility(View.GONE);
		// The tools item, relabelled Settings, opens preferences; the settings item, relabelled
		// Help, opens the help screen.
		menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);		
		menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);
		
		// label the remaining items as Settings and Help
		((Button) menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.v40_menu_item_text_settings);

		((Button) menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.v40_menu_item_text_help);	
		
		findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
		
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
		
		// A tap on the area around the menu closes it.
		menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
		
		// activating menu
		menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);		
	}

	//============================
	//END v40 MENU
	//============================
	
	@Override
	public void onBackPressed() {
		// The first back press closes an open menu; the next one leaves the screen.
		if (menu_opened) {
			menu_opened = false;
			showHideMenu();
		}else{
			super.onBackPressed();
		}
	}
}
