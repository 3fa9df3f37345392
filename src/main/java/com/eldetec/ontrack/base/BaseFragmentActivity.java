/*
 * Support-library FragmentActivity base with the same wiring as BaseActivity: title prefix on
 * create, Flurry session and CanOne.open on start, and both undone on stop.
 */
package com.eldetec.ontrack.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torvifen.canone.CanOne;

public class BaseFragmentActivity extends FragmentActivity {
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
