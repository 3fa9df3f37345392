/*
 * Forwards at once to the activity chosen by Common, then finishes so this screen does not stay in
 * the back stack.
 */
package com.eldetec.ontrack;

import android.os.Bundle;

import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.util.Common;

public class HomeActivity extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startActivity(Common.getStartActivityIntent(this));
		
		finish();	
	}
}
