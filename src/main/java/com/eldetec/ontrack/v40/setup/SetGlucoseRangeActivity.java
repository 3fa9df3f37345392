/*
 * Setup wizard screen that collects low and high glucose goal values, filling the fields from
 * saved preferences when set. Next converts both texts through GlucoseType into stored longs and
 * saves them with goal highlighting switched on, but only when low is below high. It then opens
 * SetAddBehaviorActivity for a result. When that screen reports 4321, this one passes the same
 * code up to its caller and finishes.
 */
package com.eldetec.ontrack.v40.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;

public class SetGlucoseRangeActivity extends BaseActivity {

	private class ClickListenerForNextBtn implements OnClickListener {
		/**
		 * Validates the two fields and either saves the range and moves on, or shows a toast and
		 * stays on this screen.
		 */
		public void onClick(View v) {
			// prepare stuff
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			GlucoseType type = (GlucoseType)EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
			EntryContext ec = new EntryContext(getApplicationContext(), prefs);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Density turns the 100 dp toast offset into pixels; for example, density 2.0 places
			// the toast 200 px from the top.
			float d = metrics.density;
			EditText glucose_low_field = (EditText)findViewById(R.id.low_range_filed);
			EditText glucose_high_field = (EditText)findViewById(R.id.high_range_filed);
			String glucose_low_text = glucose_low_field.getText().toString();
			String glucose_high_text = glucose_high_field.getText().toString();

			// values un-tampered with? go new page
			if (glucose_low_text.length() == 0 && glucose_high_text.length() == 0) {
				nextPage();

			} else { // something modified, check values
				// parse & validate values
				double glucose_low_parsed;
				double glucose_high_parsed;
				// Each field is parsed separately, so the toast can point at the field that
				// failed: low on the left, high on the right.
				try {
					glucose_low_parsed = type.toValue(ec, glucose_low_text);
				} catch (NumberFormatException e) {
					Toast t = Toast.makeText(getApplicationContext(), R.string.error_enter_low_value, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.LEFT | Gravity.TOP, 0, (int)(d * 100));
					t.show();
					return;
				}
				try {
					glucose_high_parsed = type.toValue(ec, glucose_high_text);
				} catch (NumberFormatException e) {
					Toast t = Toast.makeText(getApplicationContext(), R.string.error_enter_high_value, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.RIGHT | Gravity.TOP, 0, (int)(d * 100));
					t.show();
					return;
				}

				// save stuff
				long glucose_low_value = type.toStoredValueOLD(ec, glucose_low_parsed);
				long glucose_high_value = type.toStoredValueOLD(ec, glucose_high_parsed);
				// Equal values are rejected as well, since low must be strictly below high.
				if (glucose_low_value < glucose_high_value) {
					String glucose_low_key = getString(R.string.goal_minimum_preference_key);
					String glucose_high_key = getString(R.string.goal_maximum_preference_key);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(glucose_low_key, glucose_low_value);
					editor.putLong(glucose_high_key, glucose_high_value);
					// switch on highlight for goals
					String highlight_key = getString(R.string.highlight_goal_preference_key);
					// Saving a range also turns on goal highlighting, and the whole edit is
					// committed together.
					editor.putBoolean(highlight_key, true);
					editor.commit();

					// go new page
					nextPage();
				} else {
					// The range error is centered, unlike the per-field parse errors.
					Toast t = Toast.makeText(getApplicationContext(), R.string.v40_high_mut_be_higher, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)(d * 100));
					t.show();
				}

			}
		}

		private void nextPage() {
			Intent intent = new Intent(getApplicationContext(), SetAddBehaviorActivity.class);
			// Request code 1234 is matched in onActivityResult to recognise when the next wizard
			// step has finished.
			startActivityForResult(intent, 1234);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v40_tutorial_set_glucose_range);

		// prepare values
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		GlucoseType type = (GlucoseType)EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
		EntryContext ec = new EntryContext(getApplicationContext(), prefs);

		// set low default, if there is one
		String glucose_low_key = getString(R.string.goal_minimum_preference_key);
		// A missing key reads as -1 before conversion; the field is prefilled only when the
		// converted value is above 0.01, and otherwise it stays empty.
		double glucose_low_value =  type.toActualValue(ec, prefs.getLong(glucose_low_key, -1));
		if (glucose_low_value > 0.01) {
			((EditText)findViewById(R.id.low_range_filed)).setText("" + glucose_low_value);
		}

		// set high default, if there is one
		String glucose_high_key = getString(R.string.goal_maximum_preference_key);
		double glucose_high_value =  type.toActualValue(ec, prefs.getLong(glucose_high_key, -1));
		if (glucose_high_value > 0.01) {
			((EditText)findViewById(R.id.high_range_filed)).setText("" + glucose_high_value);
		}

		// add listener to next button
		findViewById(R.id.btnNext).setOnClickListener(new ClickListenerForNextBtn());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a finished wizard (1234 with 4321) closes this screen and forwards 4321 to its
		// caller; coming back with the back button leaves this screen open for editing.
		if (requestCode == 1234 && resultCode == 4321) { // pass this event up
			setResult(4321);
			finish();
		}
	}
}
