/*
 * Turns a reminder alarm broadcast into a status-bar notification whose sound, vibration and light
 * follow the user's notification preferences. It reads the message and persistent flag from the
 * extras set by AddEntryHelper.setReminder. It posts under a fixed id, so a new reminder replaces
 * one that is still showing.
 */
package com.eldetec.ontrack.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.eldetec.ontrack.InitializeActivity;
import com.eldetec.ontrack.R;
import com.eldetec.util.DebugUtil;
import com.eldetec.util.StringUtil;

public class ReminderAlarmReceiver extends BroadcastReceiver {
	public static final String REMINDER_MESSAGE = "com.eldetec.reminder.message";
	public static final String REMINDER_PERSISTENT = "com.eldetec.reminder.persistent";
	
	public static final int REMINDER_NOTIFICATION_ID = 1; 
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugUtil.debug(this, "Received a reminder message, setting notification");
		
		String message = intent.getStringExtra(REMINDER_MESSAGE);
		// Without a message, no notification is posted.
		if (StringUtil.isEmpty(message)) {
			DebugUtil.debug(this, "No reminder message sent to receiver");
			return;
		}
		Boolean persistent = intent.getBooleanExtra(REMINDER_PERSISTENT, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null ringtone means nothing was stored, and the default notification sound is used
		// instead.
		String uri = prefs.getString(context.getString(R.string.notification_ringtone_preference_key), null);
		boolean vibrate = prefs.getBoolean(context.getString(R.string.notification_vibrate_preference_key), true);
		boolean LED = prefs.getBoolean(context.getString(R.string.notification_led_preference_key), true);
		
		NotificationManager mng = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.notification;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		// Launch the application when the notification is selected
		Intent app_intent = new Intent(context, InitializeActivity.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, app_intent, 0);
		
		CharSequence contentTitle = "OnTrack Reminder";
		CharSequence contentText = message;
		
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		// Now set LED (and its color) if needed, vibration and sound
		notification.flags = 0;
		// Persistent reminders keep repeating their sound until acknowledged, while others alert
		// only once; FLAG_AUTO_CANCEL removes the notification when it is tapped in both cases.
		if (persistent) {
			notification.flags = Notification.FLAG_INSISTENT;
		} else {
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (LED) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.GREEN;
			// The green LED blinks one second on and half a second off.
			notification.ledOnMS = 1000;
			notification.ledOffMS = 500;
		}
		notification.defaults = 0;
		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (uri == null) {
			notification.defaults |= Notification.DEFAULT_SOUND; 
		} else {
			notification.sound = Uri.parse(uri);
		}
		
		mng.notify(REMINDER_NOTIFICATION_ID, notification);
	}
}
