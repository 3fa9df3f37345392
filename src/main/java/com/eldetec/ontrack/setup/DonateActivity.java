/*
 * Last setup screen: its Next button opens the activity chosen by Common.getStartActivityIntent,
 * reports RESULT_OK and closes this screen.
 */
package com.eldetec.ontrack.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.util.Common;

public class DonateActivity extends BaseSetupActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_donate);
		initialize();
		
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		
		final Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(Common.getStartActivityIntent(DonateActivity.this));
				// The result has to be set before finish() for the calling activity to receive it.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
	}
	
	
	
	
}
