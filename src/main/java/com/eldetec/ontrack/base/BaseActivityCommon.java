/*
 * Static lifecycle helpers shared by the Base activities. onCreate prefixes the title, and onStart
 * and onStop open and end a Flurry session.
 */
package com.eldetec.ontrack.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.eldetec.ontrack.util.Constants;

/**
 * Common methods for all OnTrack activities.
 */
public class BaseActivityCommon {

	private static final String TITLE = "OnTrack";
	private static final String DEBUG = "Debug";

	private BaseActivityCommon() {
	}

	/**
	 * Set the title of the activity
	 * @param activity
	 * @param savedInstanceState
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		final String title = activity.getTitle().toString();
		// The check stops the prefix from doubling. "Settings" becomes "OnTrack - Settings", but a
		// title that already starts with "OnTrack" is left unchanged.
		if( !title.startsWith(TITLE )) {
			activity.setTitle(TITLE + " - " + title);
		}
	}

	/**
	 * Flurry
	 * @param activity
	 */
	public static void onStart(Activity activity) {
		// onStop uses the same API-level test, so sessions stay paired.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			FlurryAgent.onStartSession(activity, Constants.FLURRY_ID);
		}
	}

	/**
	 * Flurry
	 */
	public static void onStop(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			FlurryAgent.onEndSession(activity);
		}
	}
}
