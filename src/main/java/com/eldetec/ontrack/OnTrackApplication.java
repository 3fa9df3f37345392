/*
 * Runs once when the process starts, before any activity. It builds the entry types that the
 * screens read from EntryTypeFactory. It then sets up CanOne with the dev or prod raw config,
 * chosen by Constants.DEVELOPMENT.
 */
package com.eldetec.ontrack;

import android.app.Application;

import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.Constants;
import com.torvifen.canone.CanOne;

public class OnTrackApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Create entry types
		EntryTypeFactory.initialize(this);

		CanOne.setup(getApplicationContext(), Constants.DEVELOPMENT ? R.raw.canone_dev : R.raw.canone_prod);
	}
	
}
