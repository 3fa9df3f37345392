/*
 * Activity that does nothing beyond BaseActivity's onCreate and sets no content view of its own.
 */
package com.eldetec.ontrack.v40.add;

import android.os.Bundle;

import com.eldetec.ontrack.base.BaseActivity;

public class AddActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	private void formatView()
	{

	}
}
