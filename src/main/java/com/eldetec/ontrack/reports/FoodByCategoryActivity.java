/*
 * Report of the average food value per category within the chosen date range, built from one
 * grouped SQL query. The filter button stays visible, so the range dialog from the base class
 * changes the period and reloads the rows. Each row's value is read from the cursor, converted
 * with toActualValue and then formatted by the food entry type. It has the same top-bar menu as
 * the glucose averages screen, with its own static open flag.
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
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.util.DateUtil;
import com.torvifen.canone.CanOne;

import java.util.Calendar;

/**
 * Shows average food values by category
 *
 */
public class FoodByCategoryActivity extends AbstractTwoValueReportActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_food_by_category_page));
	}	
	
	// food entry type
	private EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_FOOD);
	
	/**
	 * V40 menu is opened
	 */
	private static boolean menu_opened = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set page title.
		((TextView)findViewById(R.id.top_bar_title)).setText(R.string.food_by_category);
		
		// init V40 menu
		initMenu();
		
		// hide V40 menu
		showHideMenu();
	}
	
	@Override
	protected void initialize(){
		// Only delegates; the rows come from the base getData using getSQL.
		super.initialize();
		
	}
	
	@Override
	protected String getSQL(){
		// The lower bound is the trimmed current day moved back by getDayRangeTotalDays; for
		// example, range code 1 moves it back 7 days, code 0 keeps the current day, and an unknown
		// code moves it back 1 day.
		Calendar calendar = Calendar.getInstance();
		DateUtil.trimTime(calendar);
		calendar.add(Calendar.DAY_OF_YEAR, 0 - getDayRangeTotalDays());
		// Entry times are compared as epoch-millisecond numbers embedded directly in the SQL, from
		// the computed start up to the current moment.
		String where = new StringBuilder().append(" AND e.entry_time>=").append(calendar.getTimeInMillis()).toString();
		where += new StringBuilder().append(" AND e.entry_time<=").append(System.currentTimeMillis()).toString();
		// Column 0 is the category name and column 1 is its average; getFormattedValue reads the
		// columns by those positions. Rows are ordered by the category's start_time, then by name.
		return "SELECT c.category, avg(e.value) FROM entries e, categories c " +
				"WHERE e.category_id=c._id AND e.type_id=1" +
				where + 
				" GROUP BY c.category ORDER BY c.start_time"+ " , " +"category";
	}
	
	@Override
	protected String getFormattedValue(com.eldetec.ontrack.types.EntryContext mec, String column, android.database.Cursor cursor){
		if (KEY_NAME.equals(column)){
			return cursor.getString(0);
		}else if (KEY_VALUE.equals(column)){
			// avg can be fractional; reading it with getLong drops the fraction before
			// toActualValue converts the stored number.
			return entryType.getFormattedValue(mec, entryType.toActualValue(mec, cursor.getLong(1)));
		}else{
			// Any other column key gives an empty cell.
			return "";
		}
	}


	@Override
	protected String getReportTitle() {
		return getString(R.string.food_by_category);
	}


	@Override
	protected String getNameTitle() {
		return getString(R.string.category);
	}

	@Override
	protected String getValueTitle() {
		return getString(R.string.value);
	}
	
	//=============================
	//START v40 MENU
	//=============================
	
	/**
	 * Shows or hides the V40 menu
	 */
	protected void showHideMenu(){
		// Visibility follows the static flag, which persists across instances of this screen.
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
				// Only the menu button opens the menu; every other handled view runs its action
				// and then closes it.
				View menu_view = findViewById(R.id.v40_menu);
				if(menu_view != null) {
					if (v == findViewById(R.id.top_bar_menu_btn)) {
						menu_opened = true;
					}
					else {
						if (v == findViewById(R.id.top_bar_icon)) {
							// With the menu open, onBackPressed just closes it; with the menu
							// closed, the activity finishes.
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
		menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);		
		menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);
		
		// label the remaining items as Settings and Help
		((Button) menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.v40_menu_item_text_settings);

		((Button) menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.v40_menu_item_text_help);	
		
		findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
		
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
		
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
		// Back closes an open menu first and leaves the screen only when the menu is already
		// closed.
		if (menu_opened) {
			menu_opened = false;
			showHideMenu();
		}else{
			super.onBackPressed();
		}
	}
}
