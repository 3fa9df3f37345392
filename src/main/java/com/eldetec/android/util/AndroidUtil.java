package com.eldetec.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Android helpers.
 */
public class AndroidUtil {

	/**
	 * The versionName of the application's package; "" when the package has none or cannot be
	 * read, never null.
	 */
	public static String getApplicationVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
