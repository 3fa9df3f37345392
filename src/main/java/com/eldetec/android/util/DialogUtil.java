package com.eldetec.android.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builders of the error dialogs. The builders come back unshown with an alert icon and an OK
 * button that closes them; callers may change both before show().
 */
public class DialogUtil {

	public static AlertDialog.Builder createErrorDialog(Context context, int titleRes, int msgRes) {
		return createErrorDialog(context, titleRes, context.getString(msgRes));
	}

	public static AlertDialog.Builder createErrorDialog(Context context, int titleRes, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(titleRes);
		builder.setMessage(msg != null ? msg : "");
		builder.setPositiveButton(android.R.string.ok, null);
		return builder;
	}

	/**
	 * The error shown by the add dialogs when nothing was selected, built and ready to show.
	 */
	public static AlertDialog createAddErrorDialog(Context context, int titleRes, String msg) {
		return createErrorDialog(context, titleRes, msg).create();
	}
}
