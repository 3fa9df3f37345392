package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent (not the real SDK). The app calls the old
 * session API, onStartSession(Context, String apiKey) and onEndSession(Context), which the SDK
 * that Maven serves (12.x) no longer has; and its key is a placeholder. Analytics are not
 * rebuilt here: the session calls do nothing and nothing is sent.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
