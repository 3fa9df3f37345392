/*
 * Builds the home screen: sizes the portrait layout from screen metrics, wires the navigation
 * buttons, the add button and a pop-up menu, and fills three cells with daily, weekly and monthly
 * glucose averages. onCreate may start the first-use units wizard or jump straight to the history
 * list. Statistics refresh on every onStart and again when the wizard returns 4321. Menu
 * visibility lives in the static menu_opened flag; the menu button, the menu items and the back
 * key change it, and formatMenu applies it.
 */
package com.eldetec.ontrack.v40.home;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldetec.ontrack.EditListActivity;
import com.eldetec.ontrack.EditPreferencesActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.ToolsActivity;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.AverageStatistics;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.graphs.GraphsActivity;
import com.eldetec.ontrack.reports.ReportsActivity;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.AddEntryHelper;
import com.eldetec.ontrack.v40.aboutus.AboutUsActivity;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.ontrack.v40.setup.SetUnitsActivity;
import com.eldetec.ontrack.v40.views.LineFittingTextView;
import com.torvifen.canone.CanOne;

public class HomeActivity extends BaseActivity {
	
	
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_home_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before formatView2 because that method sets the content view, after which window
        // features can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        formatView2();
        // The listener and menu setup look up views that formatView2 inflated, so they must follow
        // it.
        plugButtonsToActions();
        formatMenu();
        plugMenuToActions();
        
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		boolean wizardForFirstUser = preferences.getBoolean("wizard_for_first_user", false);
		boolean wizardDone = preferences.getBoolean("wizard_done", false);
		
		// The wizard runs only when first-use mode is on and not yet done; if either preference is
		// missing, the false defaults skip it.
		if(wizardForFirstUser && !wizardDone){
			Intent intent = new Intent(getApplicationContext(), SetUnitsActivity.class);
    		startActivityForResult(intent, 1234);
		}
		
		if(getIntent().hasExtra("DEFAULT_HOME_IS_HISTORY")){
			if(getIntent().getBooleanExtra("DEFAULT_HOME_IS_HISTORY", false)){
				// Started on top of this activity, so leaving the history list returns here.
				Intent new_screen_intent = new Intent(getApplicationContext(), EditListActivity.class);
				startActivity(new_screen_intent);
			}
		}
		
		
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so returning from other screens shows fresh
		// averages.
		updateStatistics();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A refresh happens only for result 4321 on wizard request 1234; other requests, such as
		// settings with code 1, are ignored.
		if (resultCode != RESULT_OK){
			if(requestCode == 1234){
				if ( resultCode == 4321 ){ updateStatistics();}
			}
		} 
	}
	
	private void formatView2(){

		setContentView(R.layout.v40_home_2);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float d = metrics.density;
		int h = metrics.heightPixels;
		int w = metrics.widthPixels;
		// Only portrait (height greater than width) is resized; otherwise the XML sizes stay.
		// Example at density 2 on 720x1280: add_w 560, add_h 146, add_top_margin 54,
		// down_top_margin 87, cell side lc 208, total_height 1055.
		if(h > w){
											// PORTRAIT
			
			// bulk vars _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
			// fixed things 
			int bslm = (int)(28*d);			// bottom bar left magrin 
			int sblm = (int)(12*d);			// space between bottom bar buttons
			int sbuw = (w-bslm*2-sblm*2*3);	// bottom bar unique width
			int sbw = (int)((double)sbuw/3);
			int sbh = (int)(340*sbw/(double)224);

			int bum = 2;					// bottom margin

			int add_mrgn = (int)(40*d);		// add buton margin (left)


			int add_w = (w-add_mrgn*2);
			int add_h = (int)(64*add_w/(double)245);
			int add_top_margin = (int)(3*add_h/(double)8);
			int down_top_margin = (int)(3*add_h/(double)5);


			int dslm = (int)(9*d);			// down space left margin
			int sclm = (int)(5*d);			// down space cell left margin
			int uw = w-dslm*2-sclm*2*3;		// down space unique width
			int lc = (int)((double)uw/3);	// lato cella (ipotizzata quadrata) 


			int top_cell_section_height = (int)(4*add_h/(double)7);

			int top_bar_h = (int)(47*d);
			int logo_h = (int)(40*d);
			
			int cell_pad_top_bot = (int)(12*d);
			int total_height = top_bar_h + 20 + logo_h + bum + sbh + add_top_margin
						+ add_h + down_top_margin + cell_pad_top_bot + lc + cell_pad_top_bot + top_cell_section_height;
			// The leftover height, 1280-1055=225 in the example.
			int non_sfruttato = h - total_height;
			// More than 25 leftover pixels are spread by weights of 4, 1 and 3 ninths: 225 adds
			// 100, 25 and 75, giving add_top_margin 79 and down_top_margin 162. Between 0 and 25,
			// nothing changes.
			if(non_sfruttato>25){
				// spread the unused height in ninths
				int q1 = 4;
				int q2 = 1;
				int q3 = 3;
				bum+=(int)(non_sfruttato*q1/9.0);
				add_top_margin+=(int)(non_sfruttato*q2/9.0);
				down_top_margin+=(int)(non_sfruttato*q3/9.0);
			}else if ( non_sfruttato < 0){
				// Always true inside this portrait branch, so overflowing content shrinks the two
				// top margins to 80% and 90%.
				if(w < h ){
					add_top_margin=(int)(add_top_margin*0.8);
					down_top_margin=(int)(down_top_margin*0.9);
				}
			}

			
			// add bnt _ _ _ _ _ _ _ _ _ _ _ _ _ _ _
			RelativeLayout btn_add = (RelativeLayout)findViewById(R.id.home_add_btn);
			RelativeLayout.LayoutParams addpms = (RelativeLayout.LayoutParams)btn_add.getLayoutParams();
			addpms.setMargins(add_mrgn, add_top_margin, add_mrgn, 0);
			addpms.width = add_w;
			addpms.height = add_h;
			btn_add.setLayoutParams(addpms);

			
			// down part  _ _ _ _ _ _ _ _ _ _ _ _ _
			RelativeLayout down_part = (RelativeLayout)findViewById(R.id.home_down_part);
			RelativeLayout.LayoutParams down_part_prms = (RelativeLayout.LayoutParams)down_part.getLayoutParams();
			down_part_prms.setMargins(0, down_top_margin, 0, 0);
			
			// cell 1
			LinearLayout cll_1 = (LinearLayout)findViewById(R.id.home_donw_cell_1);
			// Cells are squares of side lc placed by left margin: cell n starts at sclm + n*(lc +
			// 2*sclm), which is 10, 238 and 466 in the example.
			RelativeLayout.LayoutParams pms_1 = (RelativeLayout.LayoutParams)cll_1.getLayoutParams();
			pms_1.width = lc;
			pms_1.height = lc;
			pms_1.setMargins(sclm, 0, sclm, 0);
			cll_1.setLayoutParams(pms_1);
			
			// cell 2
			LinearLayout cll_2 = (LinearLayout)findViewById(R.id.home_donw_cell_2);
			RelativeLayout.LayoutParams pms_2 = (RelativeLayout.LayoutParams)cll_2.getLayoutParams();
			pms_2.width = lc;
			pms_2.height = lc;
			pms_2.setMargins(sclm+lc+(sclm*2), 0, sclm, 0);
			cll_2.setLayoutParams(pms_2);
			
			// cell 3
			LinearLayout cll_3 = (LinearLayout)findViewById(R.id.home_donw_cell_3);
			RelativeLayout.LayoutParams pms_3 = (RelativeLayout.LayoutParams)cll_3.getLayoutParams();
			pms_3.width = lc;
			pms_3.height = lc;
			pms_3.setMargins(sclm+lc+(sclm*2)+lc+(sclm*2), 0, sclm, 0);
			cll_3.setLayoutParams(pms_3);


			// Afterwards down_part holds exactly these three cells, in this order.
			down_part.removeAllViews();
			down_part.addView(cll_1);
			down_part.addView(cll_2);
			down_part.addView(cll_3);
			
			// top cell _ _ _ _ _ _ _ _ _ _ _ _ _ _
			LineFittingTextView top_cell_tv = (LineFittingTextView)findViewById(R.id.home_top_the_down_part);
			RelativeLayout.LayoutParams tcpms = (RelativeLayout.LayoutParams)top_cell_tv.getLayoutParams();
			tcpms.height = top_cell_section_height;
			// The side padding is one seventh of the width, 102 pixels at width 720.
			int top_cell_tv_lat_pddng = (int)(w/(double)7);
			if(h < w){
				top_cell_tv_lat_pddng = (int)(h/(double)7);
			}
			top_cell_tv.setPadding(top_cell_tv_lat_pddng, 0, top_cell_tv_lat_pddng, (int)(6*d));

		}
		

	}
	
	
	// update home stats : C1 - C2 - C3 _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _
	private void updateStatistics(){
		
		// get goal
		double low = 0;
		double high = 0;
		EntryContext ec = new EntryContext(this);


		EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);

		// Goals are converted through the glucose type, the same type used for formatting.
		if (ec.getPreferences().getBoolean(
				getString(R.string.highlight_goal_preference_key), false)) {
			// Goals are read only when highlighting is on; otherwise low and high stay 0, which
			// updateStatisticValue treats as no bound.
			low = entryType
					.toActualValue(
							ec,
							ec.getPreferences()
									.getLong(
											getString(R.string.goal_minimum_preference_key),
											0));
			high = entryType
					.toActualValue(
							ec,
							ec.getPreferences()
									.getLong(
											getString(R.string.goal_maximum_preference_key),
											0));
		}

		// Closed in the finally block, so the database is released even if the query or a view
		// update throws.
		DatabaseHelper mdb = new DatabaseHelper(this);

		try {
			
			// prepare statistics and get them from db _ _ _ _ _ _ _ _ _ _ _ _ 
			AverageStatistics averages = mdb.getEntryDAO().getAverages(EntryTypeFactory.TYPE_GLUCOSE);
			// get text view
			TextView txtDaily = (TextView) findViewById(R.id.home_donw_cell_1_tx1);
			TextView txtWeekly = (TextView) findViewById(R.id.home_donw_cell_2_tx1);
			TextView txtMonthly = (TextView) findViewById(R.id.home_donw_cell_3_tx1);
			// set values un UI _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _
			updateStatisticValue(averages.getDaily(), txtDaily, low, high);
			updateStatisticValue(averages.getWeekly(), txtWeekly, low, high);
			updateStatisticValue(averages.getMonthly(), txtMonthly, low, high);
			
		} finally {
			mdb.close();
		}

		
	}
	
	
	// update single cell value _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	private void updateStatisticValue(double value, TextView text, double low, double high){
		// find alert value
		EntryContext ec = new EntryContext(this);
		EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
		// set in UI
		
		boolean outOfRange;
		// Zero is taken as having no entries for the period and shows a black dash; the trimming
		// and child reordering below are then skipped.
		if (value == 0) {
			  /* no stats for period */
			text.setText("-");
			text.setTextColor(Color.BLACK);
		} else {
			/* stats available */

			if ((high > 0.0 && value > high) || (low > 0.0 && value < low)) {
				outOfRange = true;
			} else {
				outOfRange = false;
			}

			text.setText(entryType.getFormattedValue(ec, value));

			{
				String str = text.getText().toString();
				// Looks for a dot first, then a comma, as the decimal separator to cut at.
				int period_index = str.indexOf(".");
				if(period_index < 0 ){
					period_index = str.indexOf(",");
				}
				// With no separator, or one at index 0, the text keeps its full length.
				if(period_index > 0){ // there is a deciaml point
					int length = str.length();
					if(period_index > length ){
						period_index = length;
					}
					
					try{
						// keep two decimals for units other than mg/dL

						SharedPreferences preferences = ec.getPreferences();
						String unit_key = getApplicationContext()
								.getString(R.string.glucose_unit_preference_key);
								
						String unit_value = preferences.getString(unit_key,
								"mgdl");
						// For units other than mgdl, the cut keeps the separator and one digit, so
						// "5.67" becomes "5.6"; if that would pass the end, as with "5.", it cuts
						// at the separator instead. For mgdl, "123.4" becomes "123".
						if (!"mgdl".equals(unit_value)) {
							period_index=period_index+2;
							if(period_index > length){
								period_index=period_index-2;
							}
						}

						str = str.substring(0,period_index);
						
					}catch(Exception ex){
						// error dont cut
					}
				}
				text.setText(str);
				
				if(outOfRange){
					text.setTextColor(Color.RED);
				}else{
					text.setTextColor(Color.rgb(100, 100, 100));
				}
				LinearLayout parent = (LinearLayout)(text.getParent());
				

				// Takes the other child as the sibling, so the cell must hold two TextViews; the
				// rebuild puts the value first and the sibling second.
				TextView tx2 = (TextView)parent.getChildAt(0);
				if(tx2 == text){
					tx2 = (TextView)parent.getChildAt(1);
				}

				parent.removeAllViews();
				parent.addView(text);
				parent.addView(tx2);
				

			}
			
		}
	}
	
	
	/* button listeners _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ */
	
	private void plugButtonsToActions(){
		// plug BTN 1
		(
			(Button)findViewById(R.id.home_btn_reports)
		).setOnClickListener( 
			new View.OnClickListener() {
			@Override
			public void onClick(View v){
				startActivity(new Intent(getApplicationContext(),ReportsActivity.class));
			}}	
		);
		
		// plug BTN 2
		(	(Button)findViewById(R.id.home_btn_history)
			).setOnClickListener( 
			new View.OnClickListener() {
			@Override
			public void onClick(View v){
				startActivity(new Intent(getApplicationContext(),
						EditListActivity.class));
			}}	
		);
		// plug BTN 3
		( (Button)findViewById(R.id.home_btn_graphs)
		).setOnClickListener( 
			new View.OnClickListener() {
				@Override
				public void onClick(View v){
					startActivity(new Intent(getApplicationContext(),
							GraphsActivity.class));
				}}
		);

		// menu
			// open
		((RelativeLayout)findViewById(R.id.home_top_bar_menu_btn)).setOnClickListener(
			new View.OnClickListener(){
				public void onClick (View v){
					menu_opened = true;
					formatMenu();
				}
			}
		);

		findViewById(R.id.home_add_btn).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						CanOne.logAction(getString(R.string.canone_action_home_add_button));
						String addType = AddEntryHelper.getAddPreferenceType(getApplicationContext());
						
						// Any add preference other than "add" uses the helper's dialog; "add" uses
						// the managed dialog built by onCreateDialog and refilled by
						// onPrepareDialog before each showing.
						if(!"add".equals(addType)){
							AddEntryHelper.showAddDialog(HomeActivity.this);
						}else{
							showDialog(AddEntryHelper.DIALOG_QUICK_ADD);
						}
						
						
						
					}
				}	
			);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AddEntryHelper.prepareQuickAddDialog(dialog, this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every managed dialog this activity creates is the quick-add
		// dialog.
		return AddEntryHelper.createQuickAddDialog(this);
	}
	

	/* menu _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _
	 * 
	 * */
	private static boolean menu_opened = false;
	
	/**
	 * Because menu_opened is static, a new HomeActivity in the same process starts with the menu
	 * state the previous instance left.
	 */
	private void formatMenu(){
		View menu_view = findViewById(R.id.v40_menu);
		if(this.menu_opened){
			menu_view.setVisibility(View.VISIBLE);
		}else{
			menu_view.setVisibility(View.GONE);
		}
	}
	
	private void plugMenuToActions(){
		
		View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener(){
			public void onClick(View v){
				View menu_view = findViewById(R.id.v40_menu);
				if(menu_view!=null){
					// The clicked view is matched by identity against each item; the background
					// view matches none, so it only closes the menu.
					if(v==menu_view.findViewById(R.id.v40_menu_tools)){
						
						startActivity(new Intent(getApplicationContext(),ToolsActivity.class));
						
					}else if(v==menu_view.findViewById(R.id.v40_menu_settings)){
						
						startActivityForResult(new Intent(getApplicationContext(),EditPreferencesActivity.class), 1);
						
					}else if(v==menu_view.findViewById(R.id.v40_menu_about)){
						startActivity(new Intent(getApplicationContext(),AboutUsActivity.class));
						
					}else if(v==menu_view.findViewById(R.id.v40_menu_help)){
						
						startActivity(new Intent(getApplicationContext(),HelpActivity.class));
						
					}
					
				}
				
				// close menu
				menu_opened = false;
				// Every click, on an item or on the background, closes the menu after any launch.
				formatMenu();
				
			}
		};
		
		
		// plug to 
		View menu_view = findViewById(R.id.v40_menu);
		View menu_bg_view = menu_view.findViewById(R.id.vv0_menu_bg_view);
		
		Button menu_item_1 = (Button)menu_view.findViewById(R.id.v40_menu_tools);
		Button menu_item_2 = (Button)menu_view.findViewById(R.id.v40_menu_settings);
		Button menu_item_3 = (Button)menu_view.findViewById(R.id.v40_menu_about);
		Button menu_item_4 = (Button)menu_view.findViewById(R.id.v40_menu_help);		

		// The background shares the listener, so a tap outside the items dismisses the menu.
		menu_bg_view.setOnClickListener(clck_lsnr_4_menu);
		menu_item_1.setOnClickListener(clck_lsnr_4_menu);
		menu_item_2.setOnClickListener(clck_lsnr_4_menu);
		menu_item_3.setOnClickListener(clck_lsnr_4_menu);
		menu_item_4.setOnClickListener(clck_lsnr_4_menu);
		
		
	}
	

	public void onBackPressed(){
		
		// Back first closes an open menu and is consumed; it leaves the activity only when the
		// menu is closed.
		if(menu_opened){
			// HIDE menu an do nothing
			menu_opened = false;
			formatMenu();
		}else{
			super.onBackPressed();
		}
	}
	
}
