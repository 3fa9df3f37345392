/*
 * Supports the entry-adding screens: it selects items in category and reminder spinners, schedules
 * a reminder alarm, stores the add-button behavior preference, and builds two checkbox dialogs for
 * picking entry types. Each dialog is built in two steps: a create method wraps an empty ListView
 * tagged with DIALOG_LISTVIEW_ID in an AlertDialog, and the matching prepare method later finds
 * that view and attaches a fresh adapter of visible entry types. Both dialogs save each checkbox
 * state in default shared preferences under one key prefix, but only the quick-add adapter reads
 * those states back to pre-check items. On OK, quick-add starts AddMultipleActivity, while
 * add-another hands the chosen types to the calling AddMultipleActivity.
 */
package com.eldetec.ontrack.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.eldetec.android.adapter.CheckBoxAdapter;
import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.AddEntryActivity;
import com.eldetec.ontrack.AddMultipleActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Reminder;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.DebugUtil;
import com.eldetec.util.Identifiable;

import java.util.ArrayList;

public class AddEntryHelper {
	/**
	 * Request codes passed to startActivityForResult, so the result of the started screen comes
	 * back tagged with one of these values.
	 */
	public static final int ACTIVITY_ADD_ENTRY = 992;
	public static final int ACTIVITY_ENTRY = 990;
	public static final int ACTIVITY_MULTIPLE_ENTRY = 991;
	
	
	/**
	 * Default returned by getAddPreferenceType when no add-button behavior has been stored yet.
	 */
	public static final String PREFERENCE_ADD = "add";	
	public static final int DIALOG_ADD_ANOTHER = 600;
	public static final int DIALOG_QUICK_ADD = 500;
	
	public static final String PREFERENCE_QUICK_ADD = "quick_add";	
	
	/**
	 * Fixed id given to each dialog's ListView so the prepare methods can find it again with
	 * findViewById.
	 */
	private static final int DIALOG_LISTVIEW_ID = 9999;
	/**
	 * Prefix of the boolean preference keys that hold checkbox states; the full key is this prefix
	 * plus the type's display string.
	 */
	private static final String PREFS_QUICK_ADD_SELECTED_PREFIX ="com.eldetec.ontrack.quickadd.selected.";  
	
	private AddEntryHelper() {		
		
	}
	
	
	/**
	 * Selects the first spinner position whose Category id equals id; if nothing matches, the
	 * current selection stays. Every item must be a Category or the cast fails.
	 */
	public static void updateCategorySelection(Spinner sprCategories, long id) {
		Category cat = null;
		for (int i = 0; i < sprCategories.getCount(); i++) {
			cat = (Category) sprCategories.getItemAtPosition(i);
			if (cat.getId() == id) {
				sprCategories.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Walks the reminders in adapter order while each one is a default for categoryId, selecting
	 * any whose default type is in types; a later match overrides an earlier one because the inner
	 * break leaves only the types loop.
	 */
	public static void updateDefaultReminderForCategory(Spinner sprReminders, int[] types, long categoryId) {
		Reminder reminder = null;
		SpinnerAdapter adapter = sprReminders.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			reminder = (Reminder) adapter.getItem(i);
			if (!reminder.isDefaultCategory(categoryId)) break; // checked everything after the base Reminders
			for (int j = 0; j < types.length; j++) {
				if (reminder.isDefaultType(types[j])) {
					sprReminders.setSelection(i);
					break;
				}
			}
		}
	}	
	
	public static void setReminder(Context context, Reminder reminder) {
		// Nothing is scheduled for a missing reminder, a zero interval or a negative id, which
		// includes the -99 "none" entry from updateReminderSpinner.
		if (reminder == null || reminder.getInterval() == 0 || reminder.getId() < 0) return;
		
		DebugUtil.debug(AddEntryHelper.class, "Setting reminder for " + reminder);
		Intent receiver = new Intent(context, ReminderAlarmReceiver.class);
		receiver.putExtra(ReminderAlarmReceiver.REMINDER_MESSAGE, reminder.getText());
		receiver.putExtra(ReminderAlarmReceiver.REMINDER_PERSISTENT, reminder.getPersistent());
		// Request code 0 and the same receiver component give every reminder one shared
		// PendingIntent, so each call replaces any alarm already pending. FLAG_UPDATE_CURRENT
		// puts this reminder's extras into it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
		DebugUtil.debug(AddEntryHelper.class, "Setting reminder interval to " + reminder.getInterval());
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The interval is added to wall-clock milliseconds, so an interval of 600000 fires ten
		// minutes from now; RTC_WAKEUP wakes the device if it is asleep.
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reminder.getInterval(), pi);
	}
	
	public static void updateReminderSpinner(Context context, DatabaseHelper dbh, Spinner spinner) {
		// Update the reminders spinner, first get a list of all the available reminders 
		ArrayList<Reminder> list = dbh.getReminderDAO().getReminderList();
		// Id -99 marks the "none" choice: setReminder ignores it, and updateSpinnerAdapter does
		// not restore negative ids, but at position 0 it is the default selection anyway.
		Reminder noReminder = new Reminder(-99, context.getString(R.string.none));
		list.add(0, noReminder);  // add the none reminder as first item.
		AddEntryHelper.updateSpinnerAdapter(spinner, R.string.reminder, list.toArray());

	}
	
	/**
	 * Every item in selections must implement Identifiable, because both the old selection and
	 * each new item are cast to it.
	 */
	public static void updateSpinnerAdapter(Spinner spinner, int prompt, Object[] selections) {
		// Update a spinner provided by the lookup table and the array of Objects
		// The Objects should be identifiable. 
		// Read the currently selected ID (if there is one) and if found set this value again.
		//
		long selectedID = -1;
		// The selection has to be read before setAdapter below, which discards the old items.
		Identifiable identifiable = (Identifiable) spinner.getSelectedItem();		
		if (identifiable != null)  selectedID = identifiable.getId();
		
		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(spinner.getContext(), R.layout.ellipsize_spinner_item, selections);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPromptId(prompt);
		spinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Example: if id 7 was selected and now sits at position 3, position 3 is selected again;
		// if id 7 is gone, or nothing was selected, the spinner stays on position 0.
		if (selectedID >= 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				identifiable = (Identifiable) adapter.getItem(i);
				if (identifiable.getId() == selectedID) {
					DebugUtil.debug(AddEntryHelper.class, "Updating spinner to selection " + i + " for " + spinner.getItemAtPosition(i));
					spinner.setSelection(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the stored add-button behavior, or PREFERENCE_ADD when none has been saved.
	 */
	public static String getAddPreferenceType(Context context)
	{
		String preferenceKey = context.getString(R.string.behavior_add_button_preference_key);	
		return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, PREFERENCE_ADD);
	}
	
	/**
	 * commit writes synchronously, so a following getAddPreferenceType already sees the new value.
	 */
	public static void setAddPreferenceType(Context context, String type) {
		String preferenceKey = context.getString(R.string.behavior_add_button_preference_key);	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(preferenceKey, type);
		prefEditor.commit();
	}
	
	/**
	 * Opens AddEntryActivity in dialog mode with glucose as the entry type; its result returns
	 * under ACTIVITY_ADD_ENTRY.
	 */
	public static void showAddDialog(final Activity activity) {
		Intent i = new Intent(activity, AddEntryActivity.class);
		i.putExtra("com.eldetec.ontrack.EntryInfo.type", EntryTypeFactory.TYPE_GLUCOSE);
		i.putExtra("com.eldetec.ontrack.EntryInfo.mode", AddEntryActivity.MODE_DIALOG_ADD);
		activity.startActivityForResult(i, ACTIVITY_ADD_ENTRY);
	}
	
	/**
	 * Builds the dialog around an empty list; prepareQuickAddDialog must attach the adapter before
	 * it is shown, otherwise OK finds no adapter, collects nothing and shows the error dialog.
	 */
	public static Dialog createQuickAddDialog(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ListView view = new ListView(activity);
		view.setId(DIALOG_LISTVIEW_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Add");
		builder.setView(view);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				@SuppressWarnings("unchecked")
				CheckBoxAdapter<String> adapter = (CheckBoxAdapter<String>) view.getAdapter();
				SharedPreferences.Editor editor = prefs.edit();
				Intent i = new Intent(activity, AddMultipleActivity.class);
				ArrayList<String> list = new ArrayList<String>();			
				if (adapter != null)
				{
					// Every item's state is saved, checked or not, so unchecking an item also
					// clears it for next time.
					for (int j = 0; j < adapter.getCount(); j++) {
						if (adapter.isChecked(j)) {
							list.add(adapter.getItem(j).toString());
						}
						// create a preference for each item to remember the checkbox selections.
						editor.putBoolean(PREFS_QUICK_ADD_SELECTED_PREFIX +
							adapter.getItem(j).toString(), adapter.isChecked(j));										
					}
					editor.commit();
				}
				final String[] types = list.toArray(new String[list.size()]);
				if (types.length == 0) {
					AlertDialog error = DialogUtil.createAddErrorDialog(activity, R.string.error, "Please select at least one item to add");
					error.show();
				} else {
					// The display strings of checked types go to AddMultipleActivity under this
					// extra key, which the receiving activity must read with the same name.
					i.putExtra("AddMultipleAcitivity.entries", types);
					activity.startActivityForResult(i, ACTIVITY_MULTIPLE_ENTRY);					
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// No need to do anything here
			}
		});
		return builder.create();
	}
	
	/**
	 * Must follow createQuickAddDialog, since it looks up the ListView by DIALOG_LISTVIEW_ID;
	 * building a new adapter each time picks up current type visibility and saved checks.
	 */
	public static void prepareQuickAddDialog(Dialog dialog, Activity activity) {
		ListView lv = (ListView) dialog.findViewById(DIALOG_LISTVIEW_ID);
		lv.setAdapter(createQuickAddAdapter(activity));
	}
	
	/**
	 * Lists the display strings of types that EntryTypeFactory reports visible in the activity's
	 * EntryContext, in TYPE_LIST order, then pre-checks those whose saved flag is true; types with
	 * no saved flag start unchecked.
	 */
	private static CheckBoxAdapter<String> createQuickAddAdapter(Activity activity) {
		EntryContext ctx = new EntryContext(activity);
		ArrayList<String> typelist = new ArrayList<String>();
		for (int i = 0; i < EntryTypeFactory.TYPE_LIST.length; i++) {
			if (EntryTypeFactory.isTypeVisible(ctx,EntryTypeFactory.TYPE_LIST[i])) {
				typelist.add(EntryTypeFactory.getTypeString(EntryTypeFactory.TYPE_LIST[i]));
			}
		}		
		String[] types = typelist.toArray(new String[typelist.size()]);
		CheckBoxAdapter<String> adapter = new CheckBoxAdapter<String>(activity, R.layout.list_item_checkbox, types);				
		for (int i = 0; i< types.length; i++) {
			if (ctx.getPreferences().getBoolean(PREFS_QUICK_ADD_SELECTED_PREFIX + types[i], false)) {
				adapter.setChecked(i, true);
			}
		}
		return adapter;
	}
	
	/**
	 * Same visible-type list as createQuickAddAdapter, but every box starts unchecked and saved
	 * selections are ignored.
	 */
	private static CheckBoxAdapter<String> createAddAnotherAdapter(Activity activity) {
		EntryContext ctx = new EntryContext(activity);
		ArrayList<String> typelist = new ArrayList<String>();
		for (int i = 0; i < EntryTypeFactory.TYPE_LIST.length; i++) {
			if (EntryTypeFactory.isTypeVisible(ctx,EntryTypeFactory.TYPE_LIST[i])) {
				typelist.add(EntryTypeFactory.getTypeString(EntryTypeFactory.TYPE_LIST[i]));
			}
		}		
		String[] types = typelist.toArray(new String[typelist.size()]);
		CheckBoxAdapter<String> adapter = new CheckBoxAdapter<String>(activity, R.layout.list_item_checkbox, types);				
		return adapter;
	}
	
	public static void prepareAddAnotherDialog(Dialog dialog, Activity activity) {
		ListView lv = (ListView) dialog.findViewById(DIALOG_LISTVIEW_ID);
		lv.setAdapter(createAddAnotherAdapter(activity));
	}
	
	
	/**
	 * Precondition: activity must be an AddMultipleActivity, because OK casts it to call
	 * mergeNewTypes.
	 */
	public static Dialog createAddAnotherDialog(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ListView view = new ListView(activity);
		view.setId(DIALOG_LISTVIEW_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Add");
		builder.setView(view);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				@SuppressWarnings("unchecked")
				CheckBoxAdapter<String> adapter = (CheckBoxAdapter<String>) view.getAdapter();
				SharedPreferences.Editor editor = prefs.edit();
				ArrayList<String> list = new ArrayList<String>();			
				if (adapter != null)
				{
					for (int j = 0; j < adapter.getCount(); j++) {
						if (adapter.isChecked(j)) {
							list.add(adapter.getItem(j).toString());
						}
						// create a preference for each item to remember the checkbox selections.
						editor.putBoolean(PREFS_QUICK_ADD_SELECTED_PREFIX +
							adapter.getItem(j).toString(), adapter.isChecked(j));										
					}
					editor.commit();
				}
				final String[] types = list.toArray(new String[list.size()]);
				if (types.length != 0) {
					ArrayList<EntryType> lst = new ArrayList<EntryType>();
					for (int i = 0; i < types.length; i++) {
						// Display strings are turned back into EntryType objects; any the factory
						// returns as null are dropped, so entries can be shorter than types.
						EntryType entry = EntryTypeFactory.getInstance(types[i]);
						if (entry != null) lst.add(entry);
					}
					EntryType[] entries = lst.toArray(new EntryType[lst.size()]);
					AddMultipleActivity amactivity = (AddMultipleActivity)activity;
					amactivity.mergeNewTypes(entries);
				} else {
					AlertDialog error = DialogUtil.createAddErrorDialog(activity, R.string.error, "Please select at least one item to add");
					error.show();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// No need to do anything here
			}
		});
		return builder.create();
	}
}
