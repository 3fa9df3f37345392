/*
 * Activity base that applies the shared title prefix on create, starts a Flurry session and calls
 * CanOne.open on start, then reverses both on stop.
 */
package com.eldetec.ontrack.base;

import android.app.Activity;
import android.os.Bundle;

import com.torvifen.canone.CanOne;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivityCommon.onCreate(this, savedInstanceState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		BaseActivityCommon.onStart(this);
		CanOne.open();
	}
	@Override
	protected void onStop() {
		super.onStop();
		BaseActivityCommon.onStop(this);
		CanOne.close();
	}
}
