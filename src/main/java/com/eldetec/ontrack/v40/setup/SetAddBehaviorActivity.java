/*
 * Setup wizard screen where the user picks one of two add-button behaviours, stored as a string in
 * the default shared preferences. The current choice is shown on the glucose_unit view, and
 * tapping it opens a popup layer inside this layout with two radio rows. Picking a row saves the
 * matching value, updates the shown name and hides the popup through onBackPressed. Next marks the
 * wizard done and returns result 4321, which the previous wizard screen uses to finish itself too.
 */
package com.eldetec.ontrack.v40.setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;

public class SetAddBehaviorActivity extends BaseActivity {

	/**
	 * Which popup is open: 0 means none, and 1 is the only value passed in. Being static, it
	 * outlives a recreated activity, so onCreate can show the same popup again.
	 */
	private static int popup = 0;

	/**
	 * Setting top-level options
	 */
	private class ClickListenerForSettings implements OnClickListener {
		/**
		 * Popup id handed to showPopupFor when the row is tapped.
		 */
		private int opt;
		
		public ClickListenerForSettings(int opt) {
			this.opt = opt;
		}
		public void onClick(View v) {
			showPopupFor(this.opt);
		}
	}

	/**
	 * Next button clicked
	 */
	private class ClickListenerForNext implements OnClickListener {
		public void onClick(View v) {
			// Records in the default preferences that the setup wizard has been completed; commit
			// writes synchronously, before the result is returned.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("wizard_done", true);
			editor.commit();

			// 4321 is the code SetGlucoseRangeActivity checks for in onActivityResult; any other
			// result leaves that screen open.
			setResult(4321);
			finish();
		}
	}

	/**
	 * OnCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v40_tutorial_set_add_behav);

		// prepare stuff
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String add_behav_key = getString(R.string.behavior_add_button_preference_key);
		String add_behav_default = getString(R.string.behavior_add_button_preference_default_value);
		// The saved value is read under the preference key, falling back to the default value
		// resource when nothing is stored yet.
		String add_behav_selected = prefs.getString(add_behav_key, add_behav_default);
		String[] add_behav_names = getResources().getStringArray(R.array.behavior_add_button_preference);
		String[] add_behav_values = getResources().getStringArray(R.array.behavior_add_button_preference_value);

		// init top-level options
		((TextView)findViewById(R.id.glucose_unit)).setText(add_behav_selected);
		// The raw stored value is shown first and is replaced by a display name only when it
		// equals the first or second value entry; an unmatched value stays on screen as stored.
		if (add_behav_selected.equals(add_behav_values[0])) {
			((TextView)findViewById(R.id.glucose_unit)).setText(add_behav_names[0]);
		} else if (add_behav_selected.equals(add_behav_values[1])) {
			((TextView)findViewById(R.id.glucose_unit)).setText(add_behav_names[1]);;
		}
		

		// init listeners
		findViewById(R.id.glucose_unit).setOnClickListener(new ClickListenerForSettings(1));
		findViewById(R.id.btnNext).setOnClickListener(new ClickListenerForNext());
		// The popup rows and cancel button are part of this layout, so their listeners can be
		// attached once here even while the popup is hidden.
		findViewById(R.id.popup_item_1).setOnClickListener(new ClickListenerForPopupItem1());
		findViewById(R.id.popup_item_2).setOnClickListener(new ClickListenerForPopupItem2());
		findViewById(R.id.popup_bottom_button).setOnClickListener(new ClickListenerForPopupCancel());

		// Show popup if it should be
		if (popup != 0) {
			showPopupFor(popup);
		}
	}

	/**
	 * Initialize popup to display appropriate settings
	 */
	private void showPopupFor(int opt) {
		// Stores the open popup id in the static field, which is what lets onBackPressed close the
		// popup instead of the screen.
		this.popup = opt;

		// Show popup-layer
		findViewById(R.id.popup_bg_view).setVisibility(View.VISIBLE);


		// prepare stuff
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String popup_title = "";
		String pref_key = "";
		String pref_default = "";
		String pref_selected_value = "";
		String[] pref_values_names = null;
		String[] pref_values_values = null;

		// fill appropriate values
		popup_title = getString(R.string.behavior_add_button_title_preference);
		pref_key = getString(R.string.behavior_add_button_preference_key);
		pref_default = getString(R.string.behavior_add_button_preference_default_value);
		pref_selected_value = prefs.getString(pref_key, pref_default);
		pref_values_names = getResources().getStringArray(R.array.behavior_add_button_preference);
		pref_values_values = getResources().getStringArray(R.array.behavior_add_button_preference_value);

		// prepare popup
		((TextView)findViewById(R.id.popup_title)).setText(popup_title);

		((TextView)findViewById(R.id.popup_item_1_text)).setText(pref_values_names[0]);
		((TextView)findViewById(R.id.popup_item_2_text)).setText(pref_values_names[1]);

		((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setEnabled(false);
		((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setEnabled(false);


		// The stored string is matched against both the display name and the value of each entry.
		// If it matches neither, both radio buttons keep their earlier checked state.
		if (pref_selected_value.equals(pref_values_names[0]) || pref_selected_value.equals(pref_values_values[0])) {
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(true);
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(false);
		} else if (pref_selected_value.equals(pref_values_names[1]) || pref_selected_value.equals(pref_values_values[1])) {
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(false);
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(true);
		}
	}

	@Override
	public void onBackPressed() {
		// While the popup is open, back only hides it and clears the id; otherwise the default
		// back behaviour closes the screen, which returns no 4321 result.
		if (popup != 0) { // Hide popup
			popup = 0;
			findViewById(R.id.popup_bg_view).setVisibility(View.GONE);
		} else { // Allow back
			super.onBackPressed();
		}
	}


	// cancel popup
	private class ClickListenerForPopupCancel implements OnClickListener {
		public void onClick(View v) {
			// Reuses the back handling so cancel hides the popup and resets the popup id in one
			// place.
			onBackPressed();
		}
	}


	// popup item 1
	private class ClickListenerForPopupItem1 implements OnClickListener {
		/**
		 * Checks row one, shows its display name on the top-level view and saves its value, so the
		 * screen and the stored preference agree.
		 */
		public void onClick(View v) {
			// prepare stuff
			String pref_key = getString(R.string.behavior_add_button_preference_key);
			String[] pref_values_names = getResources().getStringArray(R.array.behavior_add_button_preference);
			String[] pref_values_values = getResources().getStringArray(R.array.behavior_add_button_preference_value);

			TextView pref_txv = null;

			// set radio buttons
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(true);	
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(false);	

			// change value in top-level
			pref_txv = (TextView)findViewById(R.id.glucose_unit);
			pref_txv.setText(pref_values_names[0]);
			
			// save changes
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// The value entry, not the display name, is what gets stored; index 0 here pairs with
			// name index 0 shown above.
			editor.putString(pref_key, pref_values_values[0]);
			editor.commit();

			// hide popup
			onBackPressed();
		}
	}

	// popup item 2
	private class ClickListenerForPopupItem2 implements OnClickListener {
		/**
		 * Same steps as the first row, but using index 1 of the name and value arrays.
		 */
		public void onClick(View v) {
			// prepare stuff
			String pref_key = getString(R.string.behavior_add_button_preference_key);
			String[] pref_values_names = getResources().getStringArray(R.array.behavior_add_button_preference);
			String[] pref_values_values = getResources().getStringArray(R.array.behavior_add_button_preference_value);

			TextView pref_txv = null;

			// set radio buttons
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(false);	
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(true);	

			// change value in top-level
			pref_txv = (TextView)findViewById(R.id.glucose_unit);
			pref_txv.setText(pref_values_names[1]);
			
			// save changes
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the value at index 1, matching the name at index 1 shown on the top-level
			// view.
			editor.putString(pref_key, pref_values_values[1]);
			editor.commit();

			// hide popup
			onBackPressed();
		}
	}
}
