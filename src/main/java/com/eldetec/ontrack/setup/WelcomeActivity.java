/*
 * First setup screen. The steps run welcome, types, glucose, add button, donate, and its Next
 * button only opens the type selection step with request code 0, like the other steps.
 */
package com.eldetec.ontrack.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.eldetec.ontrack.R;

public class WelcomeActivity extends BaseSetupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_welcome);
		initialize();
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		final Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(WelcomeActivity.this, TypesActivity.class), 0);
			}
		});
		
	}

	
}
