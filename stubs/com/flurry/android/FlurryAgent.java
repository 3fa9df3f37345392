package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent (not the real SDK). The app calls the old
 * session API, onStartSession(Context, String apiKey) and onEndSession(Context), which the SDK
 * that Maven serves (12.x) no longer has; and its key is a placeholder. Analytics are not
 * rebuilt here: this class only counts the open sessions and sends nothing.
 */
public final class FlurryAgent {

	private static int sessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0) {
			sessions--;
		}
	}
}
