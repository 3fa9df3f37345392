/*
 * Setup step for the glucose display unit. It reads the current unit through GlucoseType using a
 * fresh EntryContext and checks the matching radio button. On Next it writes the chosen unit back
 * and then opens the add-button step.
 */
package com.eldetec.ontrack.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.GlucoseType;

public class GlucoseActivity extends BaseSetupActivity {
	
	private RadioButton mmol;
	private RadioButton mgdl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_glucose);
		initialize();
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		mmol = (RadioButton) this.findViewById(R.id.rdMmol);
		mgdl = (RadioButton) this.findViewById(R.id.rdMgdl);

		EntryContext ec = new EntryContext(this);
		int displayUnit = GlucoseType.getDisplayedUnit(ec);
		// 1 = mg/dL, 0 = mmol/L
		if (displayUnit == GlucoseType.UNIT_IMPERIAL) {
			mgdl.setChecked(true);
		}
		else {
			mmol.setChecked(true);
		}
		
		final Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				updateGlucoseType();
				startActivityForResult(new Intent(GlucoseActivity.this, AddButtonActivity.class), 0);
			}
		});
		
	}
	
	private void updateGlucoseType() {
		EntryContext ec = new EntryContext(this);
		// With two radio buttons, anything other than mg/dL being checked is stored as
		// UNIT_METRIC.
		if (mgdl.isChecked()) {
			GlucoseType.setDisplayedUnit(ec, GlucoseType.UNIT_IMPERIAL);
		}
		else {
			GlucoseType.setDisplayedUnit(ec, GlucoseType.UNIT_METRIC);
		}
		
	}

}
