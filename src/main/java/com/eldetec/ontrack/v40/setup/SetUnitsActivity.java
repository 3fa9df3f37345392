/*
 * Lets the user choose glucose, HbA1c and weight units in a setup wizard step and saves each
 * choice in the default shared preferences. onCreate shows each saved unit under its display name
 * and wires the listeners. Tapping a unit opens one shared two-option popup, and the static popup
 * field records which unit it is editing. The two item listeners read that field to pick the
 * preference key and label, save the chosen value and then close the popup through onBackPressed.
 * Next opens the glucose range step for a result, and Skip marks the wizard done and finishes.
 */
package com.eldetec.ontrack.v40.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;

public class SetUnitsActivity extends BaseActivity {
	
	/**
	 * Because it is static, the value outlives this instance, so onCreate reopens the same popup
	 * when the activity is recreated. Every popup listener reads it to know which preference it
	 * edits.
	 */
	private static int popup = 0; //0 - none, 1 - glucose, 2 - HbA1c, 3 - weight
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v40_tutorial_set_units);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		String glucose_key = getString(R.string.glucose_unit_preference_key);
		String glucose_default = getString(R.string.glucose_unit_preference_default_value);
		// getString returns the resource default when the key has never been saved.
		String glucose_value = pref.getString(glucose_key, glucose_default);
		
		String [] glucose_names = getResources().getStringArray(R.array.glucose_unit_preference);
		String [] glucose_values = getResources().getStringArray(R.array.glucose_unit_preference_value);
		
		((TextView)findViewById(R.id.glucose_unit)).setText(glucose_value); //default text if necessary
		
		// The names and values arrays are parallel by index and must hold at least two entries. A
		// stored value that matches neither entry keeps the raw text set just above.
		if (glucose_value.equals(glucose_values[0]))
			((TextView)findViewById(R.id.glucose_unit)).setText(glucose_names[0]);
		else if (glucose_value.equals(glucose_values[1]))
			((TextView)findViewById(R.id.glucose_unit)).setText(glucose_names[1]);
		
		
		String hba1c_key = getString(R.string.hba1c_unit_preference_key);
		// HbA1c falls back to the dcct string resource rather than to a separate default-value
		// resource.
		String hba1c_default = getString(R.string.hba1c_unit_preference_dcct);
		String hba1c_value = pref.getString(hba1c_key, hba1c_default);
		
		String [] hba1c_names = getResources().getStringArray(R.array.hba1c_unit_preference);
		String [] hba1c_values = getResources().getStringArray(R.array.hba1c_unit_preference_value);
		
		((TextView)findViewById(R.id.hba1c_unit)).setText(hba1c_value); //default text if necessary
		
		if (hba1c_value.equals(hba1c_values[0]))
			((TextView)findViewById(R.id.hba1c_unit)).setText(hba1c_names[0]);
		else if (hba1c_value.equals(hba1c_values[1]))
			((TextView)findViewById(R.id.hba1c_unit)).setText(hba1c_names[1]);
		
		
		String weight_key = getString(R.string.weight_unit_preference_key);
		String weight_default = getString(R.string.weight_unit_preference_default_value);
		String weight_value = pref.getString(weight_key, weight_default);
		
		String [] weight_names = getResources().getStringArray(R.array.weight_unit_preference);
		String [] weight_values = getResources().getStringArray(R.array.weight_unit_preference_value);
		
		((TextView)findViewById(R.id.weight_unit)).setText(weight_value); //default text if necessary
		
		if (weight_value.equals(weight_values[0]))
			((TextView)findViewById(R.id.weight_unit)).setText(weight_names[0]);
		else if (weight_value.equals(weight_values[1]))
			((TextView)findViewById(R.id.weight_unit)).setText(weight_names[1]);
		
		// These option codes match the popup field: 1 is glucose, 2 is HbA1c and 3 is weight.
		findViewById(R.id.glucose_unit).setOnClickListener(new ClickListenerForSettings(1));
		findViewById(R.id.hba1c_unit).setOnClickListener(new ClickListenerForSettings(2));
		findViewById(R.id.weight_unit).setOnClickListener(new ClickListenerForSettings(3));
		
		findViewById(R.id.btnNext).setOnClickListener(new ClickListenerForNext());
		findViewById(R.id.btnSkip).setOnClickListener(new ClickListenerForSkip());
		
		findViewById(R.id.popup_item_1).setOnClickListener(new ClickListenerForPopupItem1());
		findViewById(R.id.popup_item_2).setOnClickListener(new ClickListenerForPopupItem2());
		findViewById(R.id.popup_bottom_button).setOnClickListener(new ClickListenerForPopupCancel());
		
		// Restores the popup that was open before recreation, which is possible because popup is
		// static.
		if (popup != 0) 
			showPopupFor(popup);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1234 is the one used by the Next listener. A 4321 result is passed on to
		// this activity's caller and this screen closes too. Any other result leaves this screen
		// open.
		if (requestCode == 1234) {
			if (resultCode == 4321)   {
				this.setResult(4321);
				SetUnitsActivity.this.finish();
			}
		}
	}
		
	/**
	 * Sets popup before the branches below because they read the field, not the argument.
	 */
	private void showPopupFor(int opt) {
		popup = opt;
		findViewById(R.id.popup_bg_view).setVisibility(View.VISIBLE);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		String title = "";
		String value = "";
		
		// These two-entry defaults keep names[1] and values[1] in bounds when opt is not 1 to 3.
		String[] names = {"",""};
		String[] values = {"",""};
		
		String key = "";
		String default_value = "";
		
		if (popup == 1) { 
			title = getString(R.string.glucose_unit_title_preference);

			key = getString(R.string.glucose_unit_preference_key);
			default_value = getString(R.string.glucose_unit_preference_default_value);
			value = pref.getString(key, default_value);

			names = getResources().getStringArray(R.array.glucose_unit_preference);
			values = getResources().getStringArray(R.array.glucose_unit_preference_value);
		} else if (popup == 2) {
			title = getString(R.string.hba1c_unit_title_preference);

			key = getString(R.string.hba1c_unit_preference_key);
			default_value = getString(R.string.hba1c_unit_preference_dcct);
			value = pref.getString(key, default_value);
			
			names = getResources().getStringArray(R.array.hba1c_unit_preference);
			values = getResources().getStringArray(R.array.hba1c_unit_preference_value);

		} else if (popup == 3) { 	
			title = getString(R.string.weight_unit_title_preference);

			key = getString(R.string.weight_unit_preference_key);
			default_value = getString(R.string.weight_unit_preference_default_value);
			value = pref.getString(key, default_value);
			
			names = getResources().getStringArray(R.array.weight_unit_preference);
			values = getResources().getStringArray(R.array.weight_unit_preference_value);
		}  
		
		((TextView)findViewById(R.id.popup_title)).setText(title);
		
		((TextView)findViewById(R.id.popup_item_1_text)).setText(names[0]);
		((TextView)findViewById(R.id.popup_item_2_text)).setText(names[1]);

		((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setEnabled(false);
		((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setEnabled(false);

		// Accepts either a display name or a stored value as the match. If neither matches, the
		// radios keep their earlier checked state. The radios are disabled just above, so only the
		// row listeners change their state.
		if (value.equals(names[0]) || value.equals(values[0])) {
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(true);
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(false);
		} else if (value.equals(names[1]) || value.equals(values[1])) {
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(false);
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back only closes an open popup. super is never called, so with no popup open the back
		// key does nothing on this screen.
		if (popup != 0) {
			popup = 0;
			findViewById(R.id.popup_bg_view).setVisibility(View.GONE);
		} 
	}
	
	
	// ==== CLICK LISTENERS ====
	
	private class ClickListenerForPopupItem1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// Empty defaults keep the indexing below in bounds when popup is not 1 to 3.
			String key = "";
			
			String[] names = {"",""};
			String[] values = {"",""};
			
			// A detached TextView gives the setText below a target when popup matches none of 1 to
			// 3. That label is never shown.
			TextView txv = new TextView(getApplicationContext());
			
			if(popup == 1) {
				key = SetUnitsActivity.this.getString(R.string.glucose_unit_preference_key);
				names = SetUnitsActivity.this.getResources().getStringArray(R.array.glucose_unit_preference);
				values = SetUnitsActivity.this.getResources().getStringArray(R.array.glucose_unit_preference_value);
				txv = (TextView) findViewById(R.id.glucose_unit);
			} else if (popup == 2) { 
				key = SetUnitsActivity.this.getString(R.string.hba1c_unit_preference_key);
				names = SetUnitsActivity.this.getResources().getStringArray(R.array.hba1c_unit_preference);
				values = SetUnitsActivity.this.getResources().getStringArray(R.array.hba1c_unit_preference_value);
				txv = (TextView) findViewById(R.id.hba1c_unit);
			} else if (popup == 3) { 
				key = SetUnitsActivity.this.getString(R.string.weight_unit_preference_key);
				names = SetUnitsActivity.this.getResources().getStringArray(R.array.weight_unit_preference);
				values = SetUnitsActivity.this.getResources().getStringArray(R.array.weight_unit_preference_value);
				txv = (TextView) findViewById(R.id.weight_unit);
			}  
			
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(true);
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(false);
			
			// The label gets names[0] while the preference gets values[0] at the same index, the
			// same mapping that onCreate reverses.
			txv.setText(names[0]);		
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit(); 
			editor.putString(key, values[0]);
			// commit writes synchronously, so a later read in onCreate or showPopupFor sees the
			// new value.
			editor.commit(); 
			
			// This must run after the writes above because it resets popup to 0, which the
			// branches above depend on.
			onBackPressed();
		}
	}
	
	/**
	 * Does the same as the first item listener, but uses index 1 and checks the second radio.
	 */
	private class ClickListenerForPopupItem2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			String key = "";
			
			String[] names = {"",""};
			String[] values = {"",""};
			
			// A detached TextView gives the setText below a target when popup is not 1 to 3.
			TextView txv = new TextView(getApplicationContext());
			
			if(popup == 1) {
				key = SetUnitsActivity.this.getString(R.string.glucose_unit_preference_key);
				names = SetUnitsActivity.this.getResources().getStringArray(R.array.glucose_unit_preference);
				values = SetUnitsActivity.this.getResources().getStringArray(R.array.glucose_unit_preference_value);
				txv = (TextView) findViewById(R.id.glucose_unit);
			} else if (popup == 2) { 
				key = SetUnitsActivity.this.getString(R.string.hba1c_unit_preference_key);
				names = SetUnitsActivity.this.getResources().getStringArray(R.array.hba1c_unit_preference);
				values = SetUnitsActivity.this.getResources().getStringArray(R.array.hba1c_unit_preference_value);
				txv = (TextView) findViewById(R.id.hba1c_unit);
			} else if (popup == 3) { 
				key = SetUnitsActivity.this.getString(R.string.weight_unit_preference_key);
				names = SetUnitsActivity.this.getResources().getStringArray(R.array.weight_unit_preference);
				values = SetUnitsActivity.this.getResources().getStringArray(R.array.weight_unit_preference_value);
				txv = (TextView) findViewById(R.id.weight_unit);
			}  
			
			((RadioButton)findViewById(R.id.popup_item_1_radio_button)).setChecked(false);
			((RadioButton)findViewById(R.id.popup_item_2_radio_button)).setChecked(true);
			
			// Shows names[1] while saving values[1] for the same unit.
			txv.setText(names[1]);		
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit(); 
			editor.putString(key, values[1]);
			editor.commit(); 
			
			// Closes the popup and clears popup only after the key and label have been chosen.
			onBackPressed();
		}
	}
	
	/**
	 * Cancel closes the popup without writing anything, leaving the saved unit as it was.
	 */
	private class ClickListenerForPopupCancel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}
	
	private class ClickListenerForSettings implements View.OnClickListener {
		/**
		 * One of the codes 1 to 3 given in onCreate, passed straight to showPopupFor.
		 */
		private int opt;
        public ClickListenerForSettings(int opt) {
        	this.opt = opt;
        }
		@Override
		public void onClick(View v) {
			showPopupFor(opt);
		}
	}
	
	private class ClickListenerForNext implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Request code 1234 is checked in onActivityResult, so a 4321 result from this step
			// closes this screen too.
			Intent newAct = new Intent(getApplicationContext(), SetGlucoseRangeActivity.class);
			SetUnitsActivity.this.startActivityForResult(newAct,  1234);
		}
	}
	
	private class ClickListenerForSkip implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit(); 
			// Saves the wizard_done flag as true, then finishes without calling setResult. The
			// caller therefore receives Android's default canceled result and not 4321.
			editor.putBoolean("wizard_done", true); 
			editor.commit();
			
			SetUnitsActivity.this.finish();
		}
	}
}
