/*
 * Shows the tools screen. It hands a list of five entries to the base menu activity and adds a
 * top-bar overflow menu whose open state lives in the static menu_opened flag. initMenu hides the
 * unused menu rows, relabels the two remaining buttons and sends every top-bar and menu click
 * through one listener. showHideMenu then applies the flag to the menu view. The device back key
 * and the top-bar icon both close an open menu before leaving the screen.
 */
package com.eldetec.ontrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.ontrack.backup.BackupActivity;
import com.eldetec.ontrack.backup.RestoreActivity;
import com.eldetec.ontrack.base.BaseMenuActivity;
import com.eldetec.ontrack.export.ExportActivity;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends BaseMenuActivity {

	/**
	 * Static, so the open or closed state outlives this instance, and showHideMenu applies it
	 * again when the screen is created anew in the same process.
	 */
	private static boolean menu_opened = false;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_tools_page));
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.top_bar_title)).setText(R.string.tools);
		// Listeners and hidden rows are set up before the first showHideMenu, which opens the menu
		// at once if the flag was left true.
		initMenu();
		showHideMenu();
    }
	@Override
	public List<BaseMenuActivity.MenuItem> getMenuItems() {
		// A new list is built on each call, and the five entries always keep this order, each
		// pairing a label with the activity class it opens.
		List<BaseMenuActivity.MenuItem> items = new ArrayList<BaseMenuActivity.MenuItem>();
		items.add(new BaseMenuActivity.MenuItem(
				getString(R.string.customize), 
				CustomizeActivity.class
				));
		items.add(new BaseMenuActivity.MenuItem(
				getString(R.string.backup), 
				BackupActivity.class
				));
		items.add(new BaseMenuActivity.MenuItem(
				getString(R.string.restore), 
				RestoreActivity.class
				));
		items.add(new BaseMenuActivity.MenuItem(
				getString(R.string.purge), 
				PurgeActivity.class
				));
		items.add(new BaseMenuActivity.MenuItem(
				getString(R.string.export), 
				ExportActivity.class
				));

		return items;
	}

	protected void showHideMenu() {
		// The layout must contain v40_menu; the view is looked up again on every call rather than
		// cached.
		View menu_view = findViewById(R.id.v40_menu);
		if (menu_opened) {
			menu_view.setVisibility(View.VISIBLE);
		} else {
			menu_view.setVisibility(View.GONE);
		}
	}

	protected void initMenu() { 

		View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener () {
			public void onClick(View v) {
				View menu_view = findViewById(R.id.v40_menu);
				if (menu_view != null) {

					// Only the menu button opens the menu; every other click takes the branch
					// below and ends with the menu closed.
					if (v == findViewById(R.id.top_bar_menu_btn)) {
						menu_opened = true;
	
					} else {
						if (v == findViewById(R.id.top_bar_icon)) {
							// The icon goes through onBackPressed, so with the menu open it only
							// closes the menu, just like the device back key.
							onBackPressed();
	
						} else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
					        // The button labelled as settings (v40_menu_tools) opens the
					        // preferences editor; this class does not read its result under
					        // request code 1.
					        Intent edt_prefs_intent = new Intent(getApplicationContext(), EditPreferencesActivity.class);
					        startActivityForResult(edt_prefs_intent, 1);
	
						} else if (v == menu_view.findViewById(R.id.v40_menu_settings)) {
							// The button labelled as help (v40_menu_settings) opens the help
							// screen.
							startActivity(new Intent(getApplicationContext(), 
									HelpActivity.class));
	
						} 

						menu_opened = false; //only for the case when a menu item was elected
					}
					showHideMenu();
				}
			} 
		};

		View menu_view = findViewById(R.id.v40_menu);
		// Of the menu rows, only the two buttons below stay visible; the about and help rows and
		// their separators are hidden.
		menu_view.findViewById(R.id.v40_menu_separator_2).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);

		((Button)menu_view.findViewById(R.id.v40_menu_tools))
			.setText(R.string.v40_menu_item_text_settings);
		((Button)menu_view.findViewById(R.id.v40_menu_settings))
			.setText(R.string.v40_menu_item_text_help);

		findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
		// The background view shares the listener but matches no branch, so a tap on it only
		// closes the menu.
		menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);

		menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);
	}

	@Override
	public void onBackPressed() {
		//overridden because the back button on the device should act as 
		//the back button from the top bar
		if (menu_opened) {
			// The flag is reset before showHideMenu, so the menu disappears and the activity
			// stays; only a back press with the menu closed leaves the screen.
			menu_opened = false;
			showHideMenu();

		} else {
			super.onBackPressed();
		}
	}

}
