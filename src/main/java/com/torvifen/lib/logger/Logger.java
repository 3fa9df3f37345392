/*
 * Static pass-through to android.util.Log at debug, info and error levels; the private constructor
 * stops instances.
 */
package com.torvifen.lib.logger;

import android.util.Log;

/**
 * Writes to android.util.Log.
 */
public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
