package com.eldetec.ontrack.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;

/**
 * Base of the setup screens. Each screen starts the next one for a result; when a later screen
 * reports RESULT_OK, this one reports it too and closes, so the whole chain closes together.
 */
public class BaseSetupActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The setup title bar is requested before the subclass sets its content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called by the subclasses after setContentView: puts the setup title bar in place.
	 */
	protected void initialize() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.setup_title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
