/*
 * Decides which activity starts the app and shows informational dialogs at most once.
 * getStartActivityIntent and showMessageOnce each rely on a boolean flag in default shared
 * preferences that reads true until it is written false, so the first call takes the one-time path
 * and later calls skip it. setNumericKeyboardType picks the input type for number fields from an
 * explicit mode or from the user's stored keyboard preference.
 */
package com.eldetec.ontrack.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldetec.android.util.AndroidUtil;
import com.eldetec.ontrack.DashboardActivity;
import com.eldetec.ontrack.EditListActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.setup.WelcomeActivity;

public class Common {
	private Common() {
		
	}
	
	
	/**
	 * Static method to return the intent that should be used to start the application.
	 * As a UI is associated with this method it is also used to start a welcome activity
	 * on the first run of the application  
	 * @param context The context of the application needed for several items
	 * @return An intent to start the Activity which should be used on application start up.
	 */
	public static Intent getStartActivityIntent(Context context) {
		Intent i = null;
		String preferenceKey = context.getString(R.string.behavior_home_screen_preference_key);
		String defaultValue = context.getString(R.string.behavior_home_screen_preference_default_value);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String startactivity =  prefs.getString(preferenceKey,defaultValue); 
		boolean isFirstTime = prefs.getBoolean(FIRST_RUN_KEY, true); 
		
		// The flag is cleared and the app version stored before returning, so only the very first
		// launch gets the welcome screen, even if the user leaves it early.
		if (isFirstTime) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(FIRST_RUN_KEY, false);
			ed.putString(VERSION_KEY, AndroidUtil.getApplicationVersion(context));
			ed.commit();
			isFirstTime = prefs.getBoolean(FIRST_RUN_KEY, true);
			i = new Intent(context, WelcomeActivity.class);
		} else {
			// Any home-screen value other than "dashboard" opens the editable list.
			if ("dashboard".equals(startactivity)) {
				i = new Intent(context, DashboardActivity.class);
			} else {
				i = new Intent(context, EditListActivity.class);
			}
		}
		return i;
	}
	
	private static final String FIRST_RUN_KEY = "first_run";
	private static final String VERSION_KEY = "com.eldetec.ontrack.version";
	private static final String FIRST_BP_CHOICE = "first_bp_choice";
	private static final String FIRST_EDITABLE_ACTIVITY_LIST = "editable_activity_first_run";
	
	
	/**
	 * The message sits in a scroll view so long text stays readable; the close button only
	 * dismisses the dialog.
	 */
	public static void showMessageDialog(Activity activity, int title, int msg) {		
		ScrollView view = new ScrollView(activity);
		TextView tv = new TextView(activity);
		view.addView(tv);
		tv.setText(msg);
		tv.setTextColor(Color.WHITE);
		tv.setPadding(6, 6, 6, 6);
				
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {	     
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.show();
		
	}
	
	
	public static void showBPNotice(Activity activity) {
		showMessageOnce(activity, FIRST_BP_CHOICE, R.string.bp_notice_title, R.string.bp_notice);
	}
	
	public static void checkEditableActivityFirstRun(Activity activity) {
		showMessageOnce(activity, FIRST_EDITABLE_ACTIVITY_LIST, R.string.using_editable_activity_title, R.string.using_editable_activity_message);
	}
	
	/**
	 * The flag is committed false before the dialog opens, so each key's message appears once
	 * whether or not it is read; different keys are tracked independently.
	 */
	private static void showMessageOnce(Activity activity, String firstTimeKey, int title, int msg) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);		
		boolean isFirstTime = prefs.getBoolean(firstTimeKey, true);
		
		if (isFirstTime) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(firstTimeKey, false);
			ed.commit();
			showMessageDialog(activity, title, msg);
		}
	}
	
	/**
	 * defaultValue is the keyboard mode, and "preference" defers to the stored setting with phone
	 * as fallback. Example: mode "preference" with nothing stored gives "phone" and
	 * TYPE_CLASS_PHONE; only "numeric" yields a number keypad.
	 */
	public static void setNumericKeyboardType(final Activity activity,final EditText box, final String defaultValue) {
		String keyboardType = defaultValue;
		if (Constants.KEYBOARD_PREFERENCE.equals(keyboardType)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String preferenceKey = activity.getString(R.string.behavior_numeric_keyboard_preference_key);
			keyboardType = prefs.getString(preferenceKey, Constants.KEYBOARD_PHONE);
		} 
		boolean numeric = Constants.KEYBOARD_NUMERIC.equals(keyboardType); 
		if (numeric) box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else box.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);		
	}

}
