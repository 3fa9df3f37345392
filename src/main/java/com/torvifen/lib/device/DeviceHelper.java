package com.torvifen.lib.device;

import android.content.Context;
import android.provider.Settings;

/**
 * Device identity helpers.
 */
public final class DeviceHelper {

	private DeviceHelper() {
	}

	/**
	 * The device's ANDROID_ID setting; null where the device has none.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
