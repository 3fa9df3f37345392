/*
 * Setup step where the user picks how the add button behaves. It checks a radio button from the
 * stored preference and saves the choice before opening the donate step. The preference is kept as
 * the string "add" or "quick_add".
 */
package com.eldetec.ontrack.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.util.AddEntryHelper;

public class AddButtonActivity extends BaseSetupActivity {

	private RadioButton addDefault;
	private RadioButton addQuick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_add_button);
		initialize();
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		addDefault = (RadioButton) this.findViewById(R.id.rdDefault);
		addQuick = (RadioButton) this.findViewById(R.id.rdQuick);

		String addType = AddEntryHelper.getAddPreferenceType(this);
		// Any stored value other than "add", including null, checks the quick option.
		if ("add".equals(addType)) {
			addDefault.setChecked(true);
		}
		else {
			addQuick.setChecked(true);
		}
		
		final Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Saving runs before the next screen starts, so the choice is stored even if the
				// user leaves from there.
				updateAddButtonBehavior();
				Intent intent = new Intent(AddButtonActivity.this, DonateActivity.class);
				AddButtonActivity.this.startActivityForResult(intent, 0);
			}
		});
		
	}
	
	private void updateAddButtonBehavior() {
		if (addDefault.isChecked()) {
			AddEntryHelper.setAddPreferenceType(this, "add");
		}
		else {
			AddEntryHelper.setAddPreferenceType(this, "quick_add");
		}
		
	}

}
