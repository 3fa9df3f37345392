package com.eldetec.ontrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.v40.promptemail.PromptEmailActivity;

public class InitializeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// We don't really want the title bar on this activity...
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Load the email prompt activity
		Intent intent = new Intent(getApplicationContext(), PromptEmailActivity.class);
		startActivity(intent);
		
		// Finishing removes this screen from the back stack once the prompt is started.
		finish();	
	}
}
