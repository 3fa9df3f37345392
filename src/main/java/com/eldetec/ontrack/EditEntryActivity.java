/*
 * Lets the user add a new tracked entry or edit an existing one, and returns the outcome to the
 * calling activity as a result intent. onCreate reads the mode and entry id from the intent
 * extras, then opens one DatabaseHelper to load categories, build the widgets, and load and bind
 * the entry. Each later database step (time change, sub-page return, save, delete) opens its own
 * helper and closes it in a finally block. The date, time and confirmation dialogs are managed
 * through showDialog, and they all read the shared entryDate and errorMessage fields. A change
 * detector over the root view tracks whether the form was changed. It lights the save button and
 * decides whether going back saves, asks to close, or just finishes.
 */
package com.eldetec.ontrack;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.android.widgets.WidgetChangeDetector;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EditableEntryType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;
import com.eldetec.ontrack.util.AddEntryHelper;
import com.eldetec.ontrack.util.Common;
import com.eldetec.ontrack.util.Constants;
import com.eldetec.ontrack.util.ReminderAlarmReceiver;
import com.eldetec.util.DateUtil;
import com.eldetec.util.StringUtil;
import com.torvifen.canone.CanOne;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity class used to add or edit an entry
 */
public class EditEntryActivity extends BaseActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores entryDate in milliseconds, so a recreated
	 * activity keeps the date and time the user picked.
	 */
	private static final String STATE_KEY_SELECTED_DATETIME = "com.eldetec.ontrack.selectedDateTime";

	/**
	 * Intent extra constants
	 */
	public static final String EXTRA_INFO_ENTRY_ID = "com.eldetec.ontrack.EntryInfo.entryId";
	/**
	 * Read in onCreate as MODE_DIALOG_ADD or MODE_DIALOG_EDIT, and echoed back in the result
	 * bundle built by getIntentResult.
	 */
	public static final String EXTRA_INFO_MODE = "com.eldetec.ontrack.EntryInfo.mode";
	public static final String EXTRA_INFO_TYPE = "com.eldetec.ontrack.EntryInfo.type";
	/**
	 * Result flag set to true only by the delete confirmation, so the caller can tell a removal
	 * apart from a save.
	 */
	public static final String EXTRA_INFO_DELETED = "com.eldetec.ontrack.EntryInfo.deleted";

	/**
	 * Add and edit modes
	 */
	public static final int MODE_DIALOG_ADD = 0;
	/**
	 * Only in this mode is EXTRA_INFO_ENTRY_ID read and the reminder row hidden.
	 */
	public static final int MODE_DIALOG_EDIT = 1;

	/**
	 * Result codes used by the calling activity
	 */
	public static final int RESULT_USER_CANCELED = RESULT_FIRST_USER + 1;

	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it before every showing.
	 */
	private static final int DIALOG_DATE = 0;
	private static final int DIALOG_TIME = 1;
	private static final int DIALOG_ERROR = 2;
	private static final int DIALOG_CONFIRM_CLOSE = 3;
	private static final int DIALOG_CONFIRM_DELETE = 4;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them to decide which
	 * spinner to reload.
	 */
	private static final int ACTIVITY_CATEGORIES = 0;
	private static final int ACTIVITY_REMINDERS = 1;
	private static final int ACTIVITY_SUBTYPES = 2;

	private EditText edtValue;
	private EditText edtValue2;
	private EditText edtNote;
	private Spinner sprTypes;
	private Spinner sprCategories;
	private Spinner sprSubTypes;
	private TextView sprReminder;
	private Button btnEditDate;
	private Button btnEditTime;
	private LinearLayout trowSubTypes;

	/**
	 * Both start at -1 so the first real type set through setEntryType always counts as a change.
	 * lastEntryType lets setSubTypeValues skip rebuilding the sub type adapter for the same type.
	 */
	private int entryType = -1;
	private int lastEntryType = -1;
	private boolean insertMode = true;

	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * Single source for the entry's date and time. The pickers, the buttons, saved state and
	 * setValues all read or write this calendar.
	 */
	private Calendar entryDate = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener startDateSetListener;
	private TimePickerDialog.OnTimeSetListener startTimeSetListener;

	// Variable to check if reminder has been set
	private boolean mReminder;
	// Temporary placeholder to hold reminder time quantity
	private int mReminderTimeQuantity;
	// Temporary placeholder to hold reminder time unit
	private String mReminderUnit;

	/**
	 * Mode in which this dialog is acting (add or edit)
	 */
	private int mode = MODE_DIALOG_ADD;

	/**
	 * When in edit mode this provides a reference to the database entry passed
	 * in ExtraInfo EXTRA_INFO_ENTRY_ID
	 */
	private Entry entry = null;

	/**
	 * Loaded in onCreate and reloaded after the category page returns. The time listener passes it
	 * to getInitialCategory to choose a category for the new time.
	 */
	private Category[] categories = null;
	/**
	 * Message shown by the shared error dialog. showErrorDialog sets it just before showDialog,
	 * and onPrepareDialog copies it in.
	 */
	private String errorMessage = null;
	private WidgetChangeDetector changes = null;

	/**
	 * Turned on by the change detector's first setChanged. formatMenu reads it to draw the save
	 * button as enabled or dimmed.
	 */
	private boolean active = false;

	/**
	 * Keeps track of when this activity is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the add page state to CanOne on every resume, whatever the mode.
		CanOne.logState(getString(R.string.canone_state_single_add_page));
	}

	/**
	 * Initializes values, and UI components. Performs an intitial load of an
	 * entry when mode is edit
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Formats follow the device locale and 12/24 hour setting and are used for the date and
		// time button labels.
		super.onCreate(savedInstanceState);
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		mReminder = false;
		mReminderTimeQuantity = 1;
		mReminderUnit = getString(R.string.period_type_minutes);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.editentry);
		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// button handler
				deletePressed();
			}
		});

		// Stays -1 in add mode, so the load branch below is skipped and a fresh Entry is bound
		// instead.
		long id = -1;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.size() > 0) {
			mode = bundle.getInt(EXTRA_INFO_MODE);
			// If in edit mode get the id of the database row to edit
			if (mode == MODE_DIALOG_EDIT)
				id = bundle.getLong(EXTRA_INFO_ENTRY_ID);
		}

		// Close and release the database as soon as user is finished with load operations
		DatabaseHelper dbh = new DatabaseHelper(EditEntryActivity.this);
		// Categories must be loaded before initialize, because initialize fills the category
		// spinner from this array.
		try {
			// Retrieve the list of categories the user can categorized his data with
			categories = dbh.getCategoryDAO().getCategories();

			// Setup form UI components
			initialize(dbh);

			// When load finds no row, an error dialog is requested and the activity finishes
			// without binding. The finally block still closes the helper.
			if (id >= 0)
			{
				// Load the entry to display and edit
				load(dbh, id);
                if (entry == null)
                {
                    showErrorDialog("Unexpected issue, could not find record with id '" + id + "'");
                    finish();
                    // There is no entry to bind; the finally block still closes the helper.
                    return;
                }
			}
            else
            {
				// A new Entry is bound in add mode. bind fills the date, value and note only when
				// the entry id is zero or more.
				entry = new Entry();
			}
			// Binds view & model
			bind(dbh, entry);
		} finally {
			// The helper is closed whether loading succeeds, throws or returns early.
			dbh.close();
		}

		// Setup listener to detect any widget value change
		changes = new WidgetChangeDetectorEditEntry((ViewGroup) findViewById(R.id.root));

		// These run after the change detector exists. formatMenu draws the save button dimmed
		// because active is still false here.
		formatv40Elements();
		formatMenu();
		plugMenuToActions();
	}

	/**
	 * Called when the activity is recreated. Restores the date selected by the
	 * user
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The date is restored before super so the buttons show the saved date and time. Without a
		// saved key, the loaded or current date stays.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_SELECTED_DATETIME)) {
			long time = savedInstanceState.getLong(STATE_KEY_SELECTED_DATETIME);
			entryDate.setTimeInMillis(time);
			updateButtonEntryDate();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called before the activity may be destroyed. Saves the date selected by
	 * the user
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the date and time are stored here. The other fields are left to the framework's own
		// view state saving.
		outState.putLong(STATE_KEY_SELECTED_DATETIME, entryDate.getTimeInMillis());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Response once the user returns from the category, reminder or subtype
	 * pages; the UI is updated with the new values
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not checked, so returning from a sub-page reloads the matching spinner
		// even when the user backed out.
		DatabaseHelper dbh = new DatabaseHelper(EditEntryActivity.this);
		try {
			switch (requestCode) {
				// Category list page
				case ACTIVITY_CATEGORIES:
					// The array is re-read so later category lookups from the time listener see
					// categories added on that page.
					categories = dbh.getCategoryDAO().getCategories();
					AddEntryHelper.updateSpinnerAdapter(sprCategories, R.string.categories, categories);
					break;

				// Reminder page
				case ACTIVITY_REMINDERS:
					// The reminder extras are only taken when the page returned data. A quantity
					// missing from the data becomes 0.
					if (data != null) {
						mReminder = data.getBooleanExtra("KEY_REMINDER", false);
						mReminderTimeQuantity = data.getIntExtra("reminderTimeQuantity", 0);
						mReminderUnit = data.getStringExtra("reminderTimeUnit");
						if (mReminder) {
							sprReminder.setText(getString(R.string.remind_me_in) + " " + mReminderTimeQuantity + " " + mReminderUnit);
						} else {
							sprReminder.setText(R.string.no_reminder);
						}

					}
					// Falls through to refresh the subtypes

				// Sub type page
				case ACTIVITY_SUBTYPES:
					// Reminder results deliberately fall through to here, so sub types for the
					// current entryType are reloaded in both cases.
					SubType[] subtypes = dbh.getSubTypeDAO().getSubTypes(entryType);
					AddEntryHelper.updateSpinnerAdapter(sprSubTypes, R.string.subtypes, subtypes);
					break;
			}
		} finally {
			dbh.close();
		}
	}

	/**
	 * Builds the result intent returned to the calling activity
	 */
	private Intent getIntentResult(boolean deleted) {
		// Requires entry to be non-null. In add mode the id reported is the one the Entry holds
		// after save.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_INFO_MODE, mode);
		bundle.putBoolean(EXTRA_INFO_DELETED, deleted);

		bundle.putLong(EXTRA_INFO_ENTRY_ID, entry.getId());
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Updates date/time buttons with global entryDate value
	 */
	private void updateButtonEntryDate() {
		btnEditDate.setText(dateFormat.format(entryDate.getTime()));
		btnEditTime.setText(timeFormat.format(entryDate.getTime()));
	}

	/**
	 * Sets up ui components
	 *
	 * @param dbh connection to the database
	 */
	private void initialize(DatabaseHelper dbh) {
		// Both pickers open through showDialog, so the same dialog object is reused and only
		// refreshed by onPrepareDialog.
		btnEditDate = (Button) findViewById(R.id.btnEditDate);
		btnEditDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_DATE);
			}
		});

		// Receives the picked day. entryDate is changed only when the date is valid and not in the
		// future, and on both errors it keeps its old value.
		startDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Verify that the entry date is a valid date
				Calendar newDate = Calendar.getInstance();
				// newDate starts from the current instant passed through trimTime, and only year,
				// month and day are replaced, so its time part comes from that call.
				DateUtil.trimTime(newDate);
				newDate.set(year, month, day);

				if (!DateUtil.isCalendarValid(newDate)) {
					DialogUtil.createErrorDialog(EditEntryActivity.this, R.string.error, R.string.invalid_date).show();
				}
				// Verify that the entry date is not a future date
				else {
					// The cutoff is the current time passed through trimTime and moved forward one
					// day. A picked date is rejected only when it is strictly after this cutoff.
					Calendar calendar = Calendar.getInstance();
					DateUtil.trimTime(calendar);
					calendar.add(Calendar.DAY_OF_YEAR, 1);
					if (newDate.after(calendar)) {
						String message = getString(R.string.future_date);
						DialogUtil.createErrorDialog(EditEntryActivity.this, R.string.error, message).show();
					} else {
						entryDate.set(year, month, day);
						updateButtonEntryDate();
						// Marking the form changed enables the save button and makes the back key
						// save.
						changes.setChanged();
					}
				}
			}
		};

		btnEditTime = (Button) findViewById(R.id.btnEditTime);
		btnEditTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_TIME);
			}
		});

		// Time changes are not checked against the future, only the day is. The hour and minute
		// are written straight into entryDate.
		startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				entryDate.set(Calendar.HOUR_OF_DAY, hour);
				entryDate.set(Calendar.MINUTE, minute);
				updateButtonEntryDate();
				changes.setChanged();

				// Update category by date/time
				DatabaseHelper dbh = new DatabaseHelper(EditEntryActivity.this);
				try {
					// The category is re-chosen from the new time, passing false as the last flag,
					// unlike bind which passes true. A null result leaves the spinner unchanged.
					Category category = dbh.getCategoryDAO().getInitialCategory(categories, entryDate.getTime(), false);
					if (category != null) {
						AddEntryHelper.updateCategorySelection(sprCategories, category.getId());
					}
				} finally {
					dbh.close();
				}
			}
		};

		edtValue = (EditText) findViewById(R.id.edtValue);
		// Both value inputs start with the "preference" keyboard. handleTypeChange later switches
		// edtValue to the type's own keyboard.
		Common.setNumericKeyboardType(this, edtValue, "preference");
		edtValue2 = (EditText) findViewById(R.id.edtValue2);
		Common.setNumericKeyboardType(this, edtValue2, "preference");
		edtNote = (EditText) findViewById(R.id.edtNote);

		// Build the spinner of possible entry types
		sprTypes = (Spinner) findViewById(R.id.sprType);
		EntryContext ec = new EntryContext(this);
		// Only the types EntryTypeFactory reports as visible are offered, so bind cannot select an
		// entry whose type is missing from this list.
		EntryType[] types = EntryTypeFactory.getVisibleTypes(ec);
		ArrayAdapter<EntryType> typesAdapter = new ArrayAdapter<EntryType>(this, R.layout.spinner_item_bold, types);
		typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprTypes.setAdapter(typesAdapter);
		sprTypes.setPromptId(R.string.type);
		sprTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// A type change through setEntryType rebuilds sub types, unit, keyboard and the
				// single or blood pressure value layout.
				if (position >= 0)
				{
					EntryType type = (EntryType) adapterView.getItemAtPosition(position);
					setEntryType(type.getType());
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				// -1 matches no type, so setEntryType still treats a later real selection as a
				// change.
				setEntryType(-1);
			}
		});

		// The adapter starts empty and is filled by setSubTypeValues or onActivityResult through
		// AddEntryHelper.
		sprSubTypes = (Spinner) findViewById(R.id.sprSubType);
		ArrayAdapter<EntryType> subTypesAdapter = new ArrayAdapter<EntryType>(this, R.layout.ellipsize_spinner_item);
		subTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprSubTypes.setAdapter(subTypesAdapter);
		sprSubTypes.setPromptId(R.string.subtype);
		sprSubTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Each sub type carries its own unit, so any selection change refreshes the unit
			// label.
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				setUnitOfMeasure();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				setUnitOfMeasure();
			}
		});
		Button addSubType = (Button) findViewById(R.id.btnAddSubType);
		addSubType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(EditEntryActivity.this, SubTypeListActivity.class);
				// The sub type list page is told which type's sub types to manage.
				intent.putExtra("com.eldetec.ontrack.type", entryType);
				startActivityForResult(intent, ACTIVITY_SUBTYPES);
			}
		});
		trowSubTypes = (LinearLayout) findViewById(R.id.trowSubType);

		sprCategories = (Spinner) findViewById(R.id.sprCategory);
		// Filled from the categories loaded in onCreate. bind selects the right item afterwards.
		AddEntryHelper.updateSpinnerAdapter(sprCategories, R.string.categories, categories);
		sprCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		Button addCategory = (Button) findViewById(R.id.btnAddCategory);
		addCategory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(EditEntryActivity.this, CategoryListActivity.class), ACTIVITY_CATEGORIES);
			}
		});

		// Opens the reminder page with the current reminder settings, so it starts from the user's
		// earlier choice or the defaults set in onCreate.
		sprReminder = (TextView) findViewById(R.id.sprReminder);
		sprReminder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AddReminderActivity.class);
				intent.putExtra("KEY_REMINDER", mReminder);
				intent.putExtra("reminderTimeQuantity", mReminderTimeQuantity);
				intent.putExtra("reminderTimeUnit", mReminderUnit);
				startActivityForResult(intent, ACTIVITY_REMINDERS);
			}
		});

		Button addReminder = (Button) findViewById(R.id.btnAddReminder);
		addReminder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This button opens the reminder list page with no extras, but its result uses the
				// same request code as the reminder page.
				startActivityForResult(new Intent(EditEntryActivity.this, ReminderListActivity.class), ACTIVITY_REMINDERS);
			}
		});

		LinearLayout reminders = (LinearLayout) findViewById(R.id.trowReminder);
		// mode is read from the intent before initialize runs, so this check sees the final mode.
		// Reminders can only be set while adding.
		if (mode == MODE_DIALOG_EDIT)
			reminders.setVisibility(View.GONE);
		else
			reminders.setVisibility(View.VISIBLE);

		// Shows entryDate, which at this point is the creation time until bind or a restored state
		// replaces it.
		updateButtonEntryDate();
	}

	/**
	 * Updates the date and time dialogs with the global entryDate value
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// showDialog reuses dialogs built earlier, so each showing is reset here to the current
		// entryDate and error message.
		switch (id) {
			case DIALOG_DATE:
				((DatePickerDialog) dialog).updateDate(entryDate.get(Calendar.YEAR), entryDate.get(Calendar.MONTH), entryDate.get(Calendar.DAY_OF_MONTH));
				break;
			case DIALOG_TIME:
				((TimePickerDialog) dialog).updateTime(entryDate.get(Calendar.HOUR_OF_DAY), entryDate.get(Calendar.MINUTE));
				break;
			case DIALOG_ERROR:
				// The dialog is created once, so each showing takes the current message.
				((AlertDialog) dialog).setMessage(errorMessage);
				break;
		}
	}

	/**
	 * Builds up the expected dialog
	 *
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids fall through and return null.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_DATE:
				DatePickerDialog d = new DatePickerDialog(this, startDateSetListener, entryDate.get(Calendar.YEAR), entryDate.get(Calendar.MONTH), entryDate.get(Calendar.DAY_OF_MONTH));
				dialog = d;

				// today is captured once, when the dialog is first built, so the upper limit stays
				// at that moment while the reused dialog lives.
				final Calendar today = Calendar.getInstance();
				final int maxYear = today.get(Calendar.YEAR);
				final int maxMonth = today.get(Calendar.MONTH);
				final int maxDay = today.get(Calendar.DAY_OF_MONTH);

				// setMaxDate exists from Honeycomb on and stops later days from being picked at
				// all.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					DatePicker datePicker = d.getDatePicker();
					datePicker.setMaxDate(today.getTimeInMillis());
				} else {
					// Older devices have no setMaxDate, so the dialog's picker is
					// reached through reflection and reset whenever a future date
					// is chosen
					try {
						// Reads the dialog's private picker field. If the field is missing or not
						// readable, the trace is printed and the picker keeps no upper limit.
						Field mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
						mDatePickerField.setAccessible(true);
						DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(dialog);
						// init starts the picker on today, and onPrepareDialog moves it to
						// entryDate before each showing. Any change past today snaps the picker
						// back to today.
						mDatePickerInstance.init(maxYear, maxMonth, maxDay, new DatePicker.OnDateChangedListener() {

							@Override
							public void onDateChanged(DatePicker view, int year, int month, int day) {
								Calendar newDate = Calendar.getInstance();
								newDate.set(year, month, day);
								if (today.before(newDate)) {
									view.init(maxYear, maxMonth, maxDay, this);
								}
							}
						});
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}

				break;
			case DIALOG_TIME:
				// The clock follows the device's 24 hour setting.
				dialog = new TimePickerDialog(this, startTimeSetListener, entryDate.get(Calendar.HOUR_OF_DAY), entryDate.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
				break;
			case DIALOG_ERROR:
				dialog = new AlertDialog.Builder(EditEntryActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.entry_save_error_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				// The message is set at creation only when one is already pending. Later showings
				// get theirs in onPrepareDialog.
				if (!StringUtil.isEmpty(errorMessage)) {
					((AlertDialog) dialog).setMessage(errorMessage);
				}
				break;
			case DIALOG_CONFIRM_CLOSE:
				dialog = new AlertDialog.Builder(EditEntryActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_close_title).setMessage(R.string.confirm_close_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Closing leaves the invalid edits unsaved, so nothing is reported as saved.
						setResult(RESULT_CANCELED);
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				break;
			case DIALOG_CONFIRM_DELETE:
				dialog = new AlertDialog.Builder(EditEntryActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_delete_title).setMessage(R.string.confirm_delete_entry_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					// The row is deleted before the result is set. getIntentResult still reads the
					// id from the in-memory entry, and the toast uses the application context
					// because the activity is finishing.
					public void onClick(DialogInterface dialog, int whichButton) {
						delete();
						setResult(RESULT_OK, getIntentResult(true));
						finish();
						Toast.makeText(getApplicationContext(), R.string.record_deleted, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				break;
		}
		return dialog;
	}

	/**
	 * Validates the data entered in the form
	 *
	 * @return boolean
	 */
	private boolean validate(boolean displayDialog) {
		// validate returns a positive value only on failure. That value is a string resource id
		// that showErrorDialog turns into text.
		Boolean ret = true;

		// The selected type is cast to EditableEntryType, so validation assumes every type in the
		// spinner is editable.
		EntryType type = (EntryType) sprTypes.getSelectedItem();

		String stringValue = edtValue.getText().toString();
		// Blood pressure combines both inputs into one value
		if (type.getType() == EntryTypeFactory.TYPE_BP)
		{
			// Blood pressure is validated as "systolic diastolic" joined by a space, for example
			// "120 80". setValues builds the same string for toValue.
			stringValue = stringValue + " " + edtValue2.getText().toString();
		}

		int result = ((EditableEntryType)type).validate(new EntryContext(this), stringValue);
		if (result > 0) {
			if (displayDialog) {
				showErrorDialog(result);
			}
			ret = false;
		}

		return ret;
	}

	/**
	 * Both overloads only set errorMessage and show the shared dialog. The text appears through
	 * onCreateDialog or onPrepareDialog.
	 */
	private void showErrorDialog(int resId) {
		errorMessage = getString(resId);
		showDialog(DIALOG_ERROR);
	}
	private void showErrorDialog(String message) {
		errorMessage = message;
		showDialog(DIALOG_ERROR);
	}

	/**
	 * Loads the entry which is going to be edited
	 *
	 * @param dbh the connection to the database
	 * @param id the entry id
	 */
	private void load(DatabaseHelper dbh, long id) {
		// May leave entry null when no row matches. onCreate checks for that right after this
		// call.
		entry = dbh.getEntryDAO().getEntry(id);
		insertMode = false;
	}

	/**
	 * Binds the entry to the ui components
	 *
	 * @param dbh the connection to the database
	 * @param value the entry to be edited
	 */
	private void bind(DatabaseHelper dbh, Entry value) {

		// Set the spinner value for the entry type
		for (int pos = 0; pos < sprTypes.getCount(); pos++) {
			// Selects the first visible spinner item whose type code matches the entry. If none
			// matches, the spinner keeps its current item.
			EntryType type = (EntryType) sprTypes.getItemAtPosition(pos);
			if (type.getType() == value.getType()) {
				sprTypes.setSelection(pos);
				break;
			}
		}
		// Called directly as well, because the spinner's selection callback runs later, and the
		// sub type and unit setup must match the entry before setSubTypeSpinner below.
		setEntryType(value.getType());

		if (value.getId() >= 0) {
			// Only an entry with an id of zero or more has a stored date, value and note to show.
			entryDate.setTimeInMillis(value.getEntryDate());
			updateButtonEntryDate();

			EntryType type = EntryTypeFactory.getInstance(value.getType());
			String entryValue = type.getEditableValue(new EntryContext(this), value.getValue());
			if (type.getType() == EntryTypeFactory.TYPE_BP)
			{
				// Split the value string into components and assign them to value 1 and value 2
				// inputs. the method returns an array which contains the components as separate
				// elements.
				String[] values = entryValue.split("-");
				// The editable value for blood pressure is split on "-", so "120-80" puts 120 in
				// the first input and 80 in the second.
				entryValue = values[0];
				edtValue2.setText(values[1]);
			}
			edtValue.setText(entryValue);

			if (value.getNote() != null) {
				edtNote.setText(value.getNote());
			}
		}

		long categoryId;
		if (value.getCategoryId() == -1) {
			// An entry with no category gets the initial category for the current time. The true
			// flag differs from the time listener's call.
			categoryId = dbh.getCategoryDAO().getInitialCategory(categories, new Date(), true).getId();
		} else {
			categoryId = value.getCategoryId();
		}
		AddEntryHelper.updateCategorySelection(sprCategories, categoryId);

		// Picks the entry's own sub type. An id of -1 selects the sub type marked as user default.
		setSubTypeSpinner(value.getSubTypeId());
	}

	/**
	 * Replaces the entry values with the data the user has entered into the
	 * form
	 *
	 * @param dbh the connection to the database
	 * @param value the entry to be edited
	 */
	private void setValues(DatabaseHelper dbh, Entry value) {
		// A local entryType shadows the field here. It comes from the spinner, which is what the
		// user sees.
		int entryType = ((EntryType) sprTypes.getSelectedItem()).getType();
		value.setType(entryType);

		if (sprCategories.getSelectedItem() == null) {
			// When no category is selected, the DAO's default category id is stored so the entry
			// still gets one.
			value.setCategoryId(dbh.getCategoryDAO().getDefaultCategoryId());
		} else {
			value.setCategoryId(((Category) sprCategories.getSelectedItem()).getId());
		}

		value.setEntryDate(entryDate.getTime().getTime());

		EntryType type = EntryTypeFactory.getInstance(entryType);

		String stringValue = edtValue.getText().toString();
		if (type.getType() == EntryTypeFactory.TYPE_BP)
		{
			stringValue = stringValue + " " + edtValue2.getText().toString();
		}
		// toValue turns the typed text, or the joined blood pressure pair, into the single double
		// stored on the entry.
		double actualValue = type.toValue(new EntryContext(this), stringValue);
		value.setValue(actualValue);

		value.setNote(edtNote.getText().toString());

		// A sub type is read from the spinner only while its row is shown. A hidden row means the
		// type has no sub types, and the default id is used.
		if (getSubTypeVisibility()) {
			SubType subtype = (SubType) sprSubTypes.getSelectedItem();
			value.setSubTypeId(subtype.getId());
		} else {
			value.setSubTypeId(dbh.getSubTypeDAO().getDefaultSubTypeId());
		}
	}

	/**
	 * Deletes the current entry
	 *
	 */
	private void delete() {
		// The in-memory entry keeps its id after deletion, so the result intent can still report
		// it.
		DatabaseHelper dbh = new DatabaseHelper(EditEntryActivity.this);
		try {
			dbh.getEntryDAO().delete(entry);
		} finally {
			dbh.close();
		}
	}

	/**
	 * Saves the data for the current entry
	 *
	 * @return 0 when saved or unchanged, RESULT_USER_CANCELED when saving failed
	 */
	private int save() {

		// The alarm is scheduled before anything is written, so it is set even when the save below
		// fails or changes nothing.
		if (mReminder) {
			setReminder();
		}

		if (entry == null) {
			entry = new Entry();
		}

		DatabaseHelper dbh = new DatabaseHelper(EditEntryActivity.this);
		try {
			// The form is copied into the entry first. isModified then decides whether a database
			// write is needed.
			setValues(dbh, entry);
			if (entry.isModified()) {
				boolean fail = false;
				// This local shadows the field of the same name. The text reaches the dialog
				// through showErrorDialog, which sets the field.
				String errorMessage = null;
				// endTransaction in finally commits only when setTransactionSuccessful ran. A
				// thrown save therefore rolls back, and the exception becomes a message.
				dbh.getWritableDatabase().beginTransaction();
				try {
					dbh.getEntryDAO().save(entry);
					dbh.getWritableDatabase().setTransactionSuccessful();
				} catch (Exception e) {
					fail = true;
					errorMessage = e.getClass().getName() + ": " + e.getMessage();
				} finally {
					dbh.getWritableDatabase().endTransaction();
				}


				if (fail) {
					showErrorDialog(getString(R.string.unexpected_error) + '\n' + errorMessage);
					// On failure the error dialog stays up and callers keep the activity open,
					// since they finish only on success.
					return RESULT_USER_CANCELED;
				} else {
					return Constants.SAVE_RESULT_OK;
				}
			} else {
				return Constants.SAVE_RESULT_OK;
			}
		} finally {
			dbh.close();
		}
	}


	/**
	 * Schedules an alarm reminding the user once the selected period has passed
	 */
	public void setReminder() {
		// The unit is compared with localized strings. A unit matching none of them leaves
		// interval at 0, so the alarm is set for the current time.
		long interval = 0;

		if (mReminderUnit.equals(getString(R.string.period_type_minutes))) {
			// The long literal keeps the product in long arithmetic, for example 2 hours gives 2 *
			// 60 * 60 * 1000 = 7,200,000 ms.
			interval = mReminderTimeQuantity * 60L * 1000;
		} else if (mReminderUnit.equals(getString(R.string.period_type_hours))) {
			interval = mReminderTimeQuantity * 60L * 60 * 1000;
		} else if (mReminderUnit.equals(getString(R.string.period_type_days))) {
			interval = mReminderTimeQuantity * 60L * 60 * 24 * 1000;
		} else if (mReminderUnit.equals(getString(R.string.period_type_weeks))) {
			interval = mReminderTimeQuantity * 60L * 60 * 24 * 7 * 1000;
		} else if (mReminderUnit.equals(getString(R.string.period_type_months))) {
			// A month is counted as 30 days, so 1 month gives 30 * 24 * 60 * 60 * 1000 =
			// 2,592,000,000 ms.
			interval = mReminderTimeQuantity * 60L * 60 * 24 * 30 * 1000;
		}

		Intent myIntent = new Intent(getApplicationContext(), ReminderAlarmReceiver.class);
		// The reminder text names the glucose type, whatever type the entry being saved has.
		String typesList = getString(new GlucoseType().getNameResourceId());
		myIntent.putExtra("com.eldetec.reminder.message", String.format(getString(R.string.reminder_message), typesList));
		// Request code 0 and the same receiver give a matching PendingIntent on every call, so
		// AlarmManager keeps only the latest alarm; FLAG_UPDATE_CURRENT gives it the new extras.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall clock time and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
	}

	private void handleTypeChange() {
		// The unit comes first, then the sub types are refreshed. Types that are not editable fall
		// back to the "preference" keyboard.
		setUnitOfMeasure();
		setSubTypeValues();
		EntryType type = EntryTypeFactory.getInstance(entryType);
		if (type instanceof EditableEntryType) {
			Common.setNumericKeyboardType(this, edtValue, ((EditableEntryType)type).getKeyboardType());
		} else {
			Common.setNumericKeyboardType(this, edtValue, "preference");
		}
	}

	/**
	 * A type with no sub types hides the row. That hidden row later makes setValues store the
	 * default sub type id.
	 */
	private void setSubTypeValues() {
		DatabaseHelper dbh = new DatabaseHelper(EditEntryActivity.this);
		try {
			SubType[] subtypes = dbh.getSubTypeDAO().getSubTypes(entryType);
			if (subtypes.length == 0) {
				setSubTypeVisibility(false);
			} else {
				// The adapter is rebuilt only when the type differs from the last one loaded. The
				// new list then starts on the user default sub type.
				if (lastEntryType != entryType) {
					AddEntryHelper.updateSpinnerAdapter(sprSubTypes, R.string.subtypes, subtypes);
					lastEntryType = entryType;
					setSubTypeSpinner(-1);
				}
				setSubTypeVisibility(true);
			}
		} finally {
			dbh.close();
		}
	}

	/**
	 * A sub type without a unit is passed as null, so the entry type supplies its own default
	 * unit.
	 */
	private void setUnitOfMeasure() {
		SubType subtype = (SubType) sprSubTypes.getSelectedItem();
		if (subtype != null && subtype.getUnit() != null) {
			setUnitOfMeasure(subtype);
		} else {
			setUnitOfMeasure(null);
		}
	}

	private void setUnitOfMeasure(SubType subtype) {
		EntryType type = (EntryType) sprTypes.getSelectedItem();
		// Nothing is shown while no type is selected.
		if (type != null) {
			String units = type.getMeasurementUnit(new EntryContext(this), subtype);
			((TextView) findViewById(R.id.txtUnitOfMeasure)).setText(units);
		}
	}

	private void setSubTypeVisibility(boolean visible) {
		trowSubTypes.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private boolean getSubTypeVisibility() {
		// The row's visibility also serves as the record of whether the current type has sub
		// types.
		return trowSubTypes.getVisibility() == View.VISIBLE;
	}

	private void setSubTypeSpinner(long subTypeId) {
		// The first item matching the id wins. With -1 the first user default wins. If nothing
		// matches, the selection is left as it was.
		for (int pos = 0; pos < sprSubTypes.getCount(); pos++) {
			SubType item = (SubType) sprSubTypes.getItemAtPosition(pos);
			if (item.getId() == subTypeId || (subTypeId == -1 && item.isUserDefault())) {
				sprSubTypes.setSelection(pos);
				sprSubTypes.setSelection(pos, false);
				break;
			}
		}
		// The unit is refreshed even when no item matched, using whichever sub type is selected.
		setUnitOfMeasure((SubType) sprSubTypes.getSelectedItem());
	}

	public void setEntryType(int value) {
		// Only a real change does work, so repeated selection callbacks for the same type cost
		// nothing.
		if (entryType != value) {
			entryType = value;
			handleTypeChange();
			setSubTypeSpinner(-1l);

			// Blood pressure shows a second value input
			if (entryType == EntryTypeFactory.TYPE_BP)
			{
				Common.showBPNotice(this);
				findViewById(R.id.row_values_separator).setVisibility(View.VISIBLE);
				findViewById(R.id.row_values_second).setVisibility(View.VISIBLE);
				RelativeLayout value_1_container = (RelativeLayout)findViewById(R.id.row_values_first);
				LinearLayout.LayoutParams v1cp = (LinearLayout.LayoutParams)value_1_container.getLayoutParams();
				// The first value box gets a layout weight of 5 next to the second input, and 11
				// when it is alone below.
				LinearLayout.LayoutParams new_v1cp = new LinearLayout.LayoutParams (0, v1cp.height, 5);
				value_1_container.setLayoutParams (new_v1cp);

				edtValue.setHint(R.string.v40_text_systolic);
				edtValue2.setHint(R.string.v40_text_diastolic);
			}
			else
			{
				findViewById(R.id.row_values_separator).setVisibility(View.GONE);
				findViewById(R.id.row_values_second).setVisibility(View.GONE);
				RelativeLayout value_1_container = (RelativeLayout)findViewById(R.id.row_values_first);
				LinearLayout.LayoutParams v1cp = (LinearLayout.LayoutParams)value_1_container.getLayoutParams();
				LinearLayout.LayoutParams new_v1cp = new LinearLayout.LayoutParams (0, v1cp.height, 11);
				value_1_container.setLayoutParams (new_v1cp);

				edtValue.setHint(R.string.value);
				edtValue2.setHint(R.string.value);
			}
		}
	}

	/**
	 * Saves pending changes when they are valid, otherwise asks to confirm closing
	 *
	 * @param back_all whether the calling activity should go back as well
	 */
	private void backCallback(boolean back_all)
	{
		// Unchanged forms close at once. Changed forms save when valid, and invalid ones ask
		// before discarding.
		if (changes.isChanged())
		{
			// Validation runs silently here, because the close confirmation replaces the error
			// dialog.
			boolean result = validate(false);
			if (result)
			{
				// If the save fails, neither branch below runs. The activity stays open with the
				// error dialog that save showed.
				int saveResult = save();
				if (saveResult == Constants.SAVE_RESULT_OK) {
					Toast.makeText(EditEntryActivity.this, R.string.entry_saved, Toast.LENGTH_SHORT).show();
					Intent result_intent = getIntentResult(false);
					result_intent.putExtra ("saved", true);
					setResult(RESULT_OK, result_intent);
					finish();
				}
				else if (saveResult == Constants.SAVE_RESULT_UNMODIFIED)
				{
					if (back_all)
					{
						// Result code 10 is used without data, here and by the title bar icon.
						setResult (10);
					}
					finish();
				}

			}
			else
			{
				// dialog is confirm close
				showDialog(DIALOG_CONFIRM_CLOSE);
			}
		}
		else
		{
			if (back_all)
			{
				setResult (10);
			}
			finish();
		}
	}

	private void savePressed()
	{
		try {
			// Unlike going back, this always tries to save and shows validation errors. Any
			// exception thrown along the way becomes the error dialog's message.
			boolean result = validate(true);
			if (result) {
				int saveResult = save();
				// Both success results of save finish the activity, including saves where nothing
				// was modified.
				if (saveResult != RESULT_USER_CANCELED) {
					Intent result_intent = getIntentResult(false);
					result_intent.putExtra ("saved", true);
					setResult(RESULT_OK, result_intent);
					finish();
				}
			}
		} catch (Exception e) {
			showErrorDialog(e.getMessage());
		}
	}

	private void discardPressed()
	{
		// Unlike the confirm close dialog, which sets RESULT_CANCELED, this reports the app's own
		// user cancel code.
		setResult(RESULT_USER_CANCELED);
		finish();
	}

	private void deletePressed()
	{
		showDialog(DIALOG_CONFIRM_DELETE);
	}

	private void formatv40Elements()
	{
		// Tapping the title icon leaves without saving or asking, and returns result code 10.
		findViewById(R.id.top_bar_icon_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditEntryActivity.this.setResult(10);
				EditEntryActivity.this.finish();
			}
		});
	}

	/**
	 * Highlights the save button when there are changes to save
	 */
	private void formatMenu()
	{
		// Full opacity marks the save button as active. Alpha 100 of 255 dims the text and icon
		// until the first change.
		if (active)
		{
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(R.drawable.v40_top_bar_save_active);
			((TextView)findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(255, 255, 255, 255));
			((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(255);
		}
		else
		{
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(0);
			((TextView)findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(100, 255, 255, 255));
			((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha (100);
		}
	}

	private void plugMenuToActions()
	{
		// The top bar button always tries to save, even before any change has made it look active.
		findViewById(R.id.top_bar_menu_btn).setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePressed();
			}
		});
	}

	/**
	 * Change detector that also activates the save button
	 */
	private class WidgetChangeDetectorEditEntry extends WidgetChangeDetector
	{
		public WidgetChangeDetectorEditEntry (ViewGroup root) {
			super (root);
		}

		@Override
		public void setChanged()
		{
			// Runs for date and time changes from this activity as well as any change the base
			// detector reports. The first change turns the save button active.
			super.setChanged ();
			active = true;
			formatMenu();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Passing false means the back key never sets result code 10, unlike the title icon.
		backCallback(false);
	}
}
