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
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import com.eldetec.android.widgets.WidgetChangeDetector;
import com.eldetec.ontrack.base.BaseFragmentActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EditableEntryType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.AddEntryHelper;
import com.eldetec.ontrack.util.Common;
import com.eldetec.ontrack.util.Constants;
import com.eldetec.ontrack.util.ReminderAlarmReceiver;
import com.eldetec.util.StringUtil;
import com.torvifen.canone.CanOne;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddEntryActivity extends BaseFragmentActivity {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog
	 * refreshes the error dialog's text.
	 */
	private static final int DIALOG_ERROR = 2;
	private static final int DIALOG_CONFIRM_CLOSE = 3;
	
	/**
	 * Static because the static picker fragments format their buttons with them; both are set in
	 * onCreate from the device's date and time settings.
	 */
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;

	public static final int MODE_DIALOG_ADD = 0;
	public static final int MODE_DIALOG_EDIT = 1;

	public static final String EXTRA_INFO_ENTRY_ID = "com.eldetec.ontrack.EntryInfo.entryId";
	public static final String EXTRA_INFO_MODE = "com.eldetec.ontrack.EntryInfo.mode";
	public static final String EXTRA_INFO_TYPE = "com.eldetec.ontrack.EntryInfo.type";
	public static final String EXTRA_INFO_DELETED = "com.eldetec.ontrack.EntryInfo.deleted";
	/**
	 * Key of the long array of entry ids that getIntentResult puts in the result intent.
	 */
	public static final String EXTRA_ENTRY_IDENTIFIERS = "AddEntryActivity.identifiers";

	/**
	 * Returned by save when a database write throws; savePressed then keeps the activity open.
	 */
	public static final int RESULT_USER_CANCELED = 2;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	private static final int ACTIVITY_CATEGORIES = 0;
	private static final int ACTIVITY_REMINDER = 1;
	private static final int ACTIVITY_SUBTYPES = 2;

    public static final String ENTRY_SAVED = "EntrySaved";
    protected static final String KEY_ENTRY_NUMBER = "KEY_ENTRY_NUMBER";
    
	private LinearLayout entriesLayout;
	/**
	 * Cards in screen order. A card's index in this list is its position, which is used as its
	 * reminder's request code and as the KEY_ENTRY_INDEX round trip with the reminder screen.
	 */
	private List<EntryCard> entries = null;
	/**
	 * Static so that TimePickerFragment, a static class, can pass the list to getInitialCategory
	 * in onTimeSet.
	 */
	private static Category[] categories = null;

	/**
	 * Message and title read by onCreateDialog and onPrepareDialog for DIALOG_ERROR;
	 * showErrorDialog clears the title after showing it, so the next dialog falls back to the
	 * default title.
	 */
	private String errorMessage = null;
	private String errorMessageTitle = null;
	private WidgetChangeDetector changes = null;
	/**
	 * One flag per tracked value field, true while that field has text. addTextListenerTo grows
	 * the array and aggiustaTextListeners empties it before a rescan.
	 */
	private boolean[] compiled = new boolean[0];
	/**
	 * True when every compiled flag is set, including when none are tracked. Only formatSaveButton
	 * reads it; the save button calls savePressed whatever its value.
	 */
	private static boolean active = true;
	/**
	 * Generation stamp: each watcher keeps the stamp current when it was made and acts only while
	 * it still matches, so watchers from an earlier scan never write into the rebuilt compiled
	 * array at stale indices.
	 */
	private static long timestamp = System.currentTimeMillis() ;
	/**
	 * Set by validate: true when no card has text in its first value field, or, for blood pressure
	 * cards, in either value field.
	 */
	private boolean emptyValues;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(this.getString(R.string.canone_state_single_add_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both formats follow the user's locale and clock settings.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addentry);
		((TextView) findViewById(R.id.top_bar_title)).setText(R.string.add);
		entriesLayout = (LinearLayout) findViewById(R.id.entriesLayout);

		// The helper is closed in finally even if loading the categories throws.
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			categories = dbh.getCategoryDAO().getCategories();
		} finally {
			dbh.close();
		}

		// The list must exist before addEntry, which appends to it and uses the card's index
		// there.
		entries = new ArrayList<EntryCard>();
		addEntry();
		changes = new WidgetChangeDetector((ViewGroup) findViewById(R.id.root));

		final RelativeLayout btn_add = (RelativeLayout) findViewById(R.id.v40_add_add_another_btn);
		btn_add.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				addEntry();
			} 
		});

           	formatv40Elements();
            // Resets the flags and the stamp that addEntry's scan used, which makes its watchers
            // stale; until aggiustaTextListeners runs at the end, formatSaveButton shows whatever
            // the static active last held.
            compiled = new boolean[0];
    	    timestamp = System.currentTimeMillis();
    	    formatSaveButton();
    	    plugMenuToActions();
    
            // findViewById returns the first match in the tree, so this is the first card's value
            // row; its first EditText gets focus and the soft keyboard is forced open.
            final RelativeLayout ctnr3 = (RelativeLayout) findViewById(R.id.row_values_first);
            if (ctnr3 != null) {
            	for (int i = 0; i < ctnr3.getChildCount(); i++) {
            		View chv = ctnr3.getChildAt(i);
            		if (chv instanceof EditText) {
            			EditText fld = (EditText) chv;
		       	        InputMethodManager imm = (InputMethodManager)getSystemService
		                         (Context.INPUT_METHOD_SERVICE);
		                imm.toggleSoftInputFromWindow(fld.getApplicationWindowToken(),
		                             InputMethodManager.SHOW_FORCED, 0);
            			fld.requestFocus();
                    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    	break;
            		}
            	}
            }
         // Rescans every card, so the compiled flags and the save button match the fields now on
         // screen.
         aggiustaTextListeners();
	}

	/**
	 * Adds one card; it is used by onCreate and by the add-another button.
	 */
	protected void addEntry() {
		final EntryCard entryCard = new EntryCard();
		// The card is added to the list before initialize, which takes its index to choose between
		// a Clear button (index 0) and a Remove button.
		entries.add(entryCard);

		final LinearLayout entryView = (LinearLayout) getLayoutInflater().inflate(R.layout.entry_single_add, null);
		entriesLayout.addView(entryView);

		initialize(entryView, entryCard);
		
		// Appends this card's value fields to the current compiled array with the current stamp,
		// without resetting the flags of the other cards.
		exploreChildViewsForEditText(entryView);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The result code is not checked, so even a cancelled child activity triggers the refresh for
	 * its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			SubType[] subtypes;
			switch (requestCode) {
			case ACTIVITY_CATEGORIES:
				// Reloads the shared categories and refills every card's spinner; each card's
				// selection is reset to the initial category for the current time, which drops
				// choices made before.
				categories = dbh.getCategoryDAO().getCategories();
				for (EntryCard entry : entries) {
					AddEntryHelper.updateSpinnerAdapter(entry.getViewHolder().sprCategories, R.string.categories, categories);
					AddEntryHelper.updateCategorySelection(entry.getViewHolder().sprCategories, dbh.getCategoryDAO()
							.getInitialCategory(categories, new Date(), true).getId());
				}
				break;
				
			case ACTIVITY_REMINDER:
				if (data != null) {
					// The index comes back as it was sent by the reminder click handler; -1 means
					// it is missing and no card is updated.
					int entryIndex = data.getIntExtra("KEY_ENTRY_INDEX", -1);
					boolean reminder = data.getBooleanExtra("KEY_REMINDER", false);
					int reminderTimeQuantity = data.getIntExtra("reminderTimeQuantity", 0);
					String reminderUnit = data.getStringExtra("reminderTimeUnit");
					boolean reminderInsistent = data.getBooleanExtra("KEY_REMINDER_INSISTENT", false);
					if (entryIndex > -1) {
						EntryCard entry = entries.get(entryIndex);
						TextView txtReminder = entry.getViewHolder().txtReminder;
						// A positive answer stores reminder info on the card; a negative one clears
						// it.
						if (reminder) {
							entry.setReminder(new ReminderInfo(reminderTimeQuantity, reminderUnit, reminderInsistent));
							txtReminder.setText(getString(R.string.remind_me_in) + " " + reminderTimeQuantity + " " + reminderUnit);
						} else {
							entry.setReminder(null);
							txtReminder.setText(R.string.no_reminder);
						}
					}
				}
				// no break: continues with the subtype refresh below
			case ACTIVITY_SUBTYPES:
				if (data != null) {
					// Reads the type the subtype list was opened for (-1 when absent) and refills
					// the subtype spinner only on cards whose Entry has that type.
					int entryType = data.getIntExtra("com.eldetec.ontrack.type", -1);
					subtypes = dbh.getSubTypeDAO().getSubTypes(entryType);
					for (EntryCard entry : entries) {
						if (entry.getEntry().getType() == entryType) {
							AddEntryHelper.updateSpinnerAdapter(entry.getViewHolder().sprSubTypes, R.string.subtypes, subtypes);
						}
					}
				}
				break;
			default:
				break;
			}

		} finally {
			dbh.close();
		}
	}

	private void updateButtonEntryDate(ViewHolder holder, Date date) {
		holder.btnEditDate.setText(dateFormat.format(date));
		holder.btnEditTime.setText(timeFormat.format(date));
	}
	
	/**
	 * Wires one inflated card view to its EntryCard. The listeners capture holder, entry and
	 * entryView, so each card's callbacks change only that card.
	 */
	private void initialize(final LinearLayout entryView, final EntryCard entryCard) {

		final ViewHolder holder;
		final Entry entry;
		// Taken once at wiring time; only the Clear/Remove choice below uses it.
		final int position = entries.indexOf(entryCard);
		holder = entryCard.getViewHolder();
		entry = entryCard.getEntry();

		holder.btnEditDate = (Button) entryView.findViewById(R.id.btnEditDate);
		holder.btnEditDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDatePickerDialog(view, entry);
			}
		});

		holder.btnEditTime = (Button) entryView.findViewById(R.id.btnEditTime);
		holder.btnEditTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showTimePickerDialog(view, entry, holder);
			}
		});

		holder.edtValue = (EditText) entryView.findViewById(R.id.edtValue);
		// Both value fields start with the "preference" keyboard; handleTypeChange later sets
		// edtValue's keyboard from the selected type, while edtValue2 keeps this one.
		Common.setNumericKeyboardType(this, holder.edtValue, "preference");
		
		holder.edtValue2 = (EditText) entryView.findViewById(R.id.edtValue2);
		Common.setNumericKeyboardType(this, holder.edtValue2, "preference");

		holder.sprTypes = (Spinner) entryView.findViewById(R.id.sprType);
		EntryContext ec = new EntryContext(this);
		EntryType[] types = EntryTypeFactory.getVisibleTypes(ec);
		ArrayAdapter<EntryType> typesAdapter = new ArrayAdapter<EntryType>(this, R.layout.spinner_item_bold, types);
		typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.sprTypes.setAdapter(typesAdapter);
		holder.sprTypes.setPromptId(R.string.type);
		// The position parameter shadows the card's position above and is the spinner item's
		// index.
		holder.sprTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Stores the type on the Entry, then setEntryType refreshes subtypes, keyboard,
				// unit and the one- or two-field layout.
				if (position >= 0) {
					EntryType type = (EntryType) adapterView.getItemAtPosition(position);
					entry.setType(type.getType());
					setUnitOfMeasure(holder);
					setEntryType(type.getType(), entryView, holder);
				}
				// Runs after each selection because setEntryType shows or hides the second value
				// row, and exploreChildViewsForEditText tracks the second field only while its
				// container is visible.
				aggiustaTextListeners();
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// With no type selected the Entry gets type -1 and the layout falls back to a
				// single value field.
				entry.setType(-1);
				setEntryType(-1, entryView, holder);
			}
			
		});
		

		holder.sprSubTypes = (Spinner) entryView.findViewById(R.id.sprSubType);

		// Starts empty; setSubTypeValues fills it once a type is known.
		ArrayAdapter<EntryType> subTypesAdapter = new ArrayAdapter<EntryType>(this, R.layout.ellipsize_spinner_item);
		subTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.sprSubTypes.setAdapter(subTypesAdapter);
		holder.sprSubTypes.setPromptId(R.string.subtype);
		// Changing the subtype can change the unit label, because setUnitOfMeasure passes the
		// selected subtype to the type.
		holder.sprSubTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				setUnitOfMeasure(holder);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				setUnitOfMeasure(holder);
			}
		});

		// Opens the subtype list for this card's current type; the ACTIVITY_SUBTYPES result then
		// refreshes every card of that type.
		holder.btnAddSubType = (Button) entryView.findViewById(R.id.btnAddSubType);
		holder.btnAddSubType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddEntryActivity.this, SubTypeListActivity.class);
				intent.putExtra("com.eldetec.ontrack.type", entry.getType());
				startActivityForResult(intent, ACTIVITY_SUBTYPES);
			}
		});

		holder.llSubTypes = (LinearLayout) entryView.findViewById(R.id.llSubTypes);

		holder.sprCategories = (Spinner) entryView.findViewById(R.id.sprCategory);
		AddEntryHelper.updateSpinnerAdapter(holder.sprCategories, R.string.categories, categories);

		// getInitialCategory is given the current time and true; here its result is used without a
		// null check, unlike in onTimeSet, which passes false.
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			AddEntryHelper.updateCategorySelection(holder.sprCategories, dbh.getCategoryDAO().getInitialCategory(categories, new Date(), true).getId());
		} finally {
			dbh.close();
		}

		// Any change to the categories comes back as ACTIVITY_CATEGORIES, which reloads the
		// spinners of all cards.
		holder.btnAddCategory = (Button) entryView.findViewById(R.id.btnAddCategory);
		holder.btnAddCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AddEntryActivity.this, CategoryListActivity.class), ACTIVITY_CATEGORIES);
			}
		});

		holder.txtReminder = (TextView) entryView.findViewById(R.id.txtReminder);
		holder.txtReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time rather than taken from position, so it
				// stays right after cards above this one are removed.
				Intent intent = new Intent(getApplicationContext(), AddReminderActivity.class);
				intent.putExtra("KEY_ENTRY_INDEX", entries.indexOf(entryCard));
				ReminderInfo reminder = entryCard.getReminder();
				// Defaults to no reminder; the extras below overwrite it with the card's current
				// reminder so the reminder screen opens prefilled.
				intent.putExtra("KEY_REMINDER", false);
				if (reminder != null) {
					intent.putExtra("KEY_REMINDER", true);
					intent.putExtra("reminderTimeQuantity", reminder.getReminderTimeQuantity());
					intent.putExtra("reminderTimeUnit", reminder.getReminderUnit());
					intent.putExtra("KEY_REMINDER_INSISTENT", reminder.isReminderInsistent());
				}
				startActivityForResult(intent, ACTIVITY_REMINDER);
			}
		});

		holder.txtUnitOfMeasure = (TextView) entryView.findViewById(R.id.txtUnitOfMeasure);
		// Sets the unit, subtype list and date buttons from the Entry's initial type and date
		// before the type spinner reports a selection.
		setUnitOfMeasure(holder);
		setSubTypeValues(holder, entry.getType());
		updateButtonEntryDate(holder, new Date(entry.getEntryDate()));

		// Only the first card gets Clear, so it can never be removed and clearEntry(0) always
		// finds it; later cards get Remove.
		holder.btnClearRemove = (Button) entryView.findViewById(R.id.btnClearRemove);
		if (position > 0) {
			holder.btnClearRemove.setText(R.string.add_page_remove);
			holder.btnClearRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the card from both the list and the layout, then rebuilds the
					// listeners so the compiled indices cover only the remaining fields.
					entries.remove(entryCard);
					entriesLayout.removeView(entryView);
					aggiustaTextListeners();
				}
			});
		}
		else {
			holder.btnClearRemove.setText(R.string.add_page_clear);
			holder.btnClearRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearEntry(position);
				}
			});
		}
		holder.edtNote = (EditText) entryView.findViewById(R.id.edtNote);

	}

	/**
	 * Empties the card's value and note fields without resetting its type, category, date or
	 * reminder.
	 */
	protected void clearEntry(int position) {
		EntryCard entry = entries.get(position);
		// Setting empty text fires the current watchers, which clear the matching compiled flags
		// before checkCompilation recomputes active.
		entry.getViewHolder().edtValue.setText("");
		entry.getViewHolder().edtValue2.setText("");
		entry.getViewHolder().edtNote.setText("");
		
		checkCompilation();
		formatSaveButton();
	}

	/**
	 * showDialog reuses the dialog after it is first built, so the message and title are set again
	 * here for every showing; an empty message leaves the previous one in place.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {

		case DIALOG_ERROR:
			if (!StringUtil.isEmpty(errorMessage)) {
				((AlertDialog) dialog).setMessage(errorMessage);
			}
			if (!StringUtil.isEmpty(errorMessageTitle)) {
				((AlertDialog) dialog).setTitle(errorMessageTitle);
			} else {
				((AlertDialog) dialog).setTitle(getString(R.string.entry_save_error_message));
			}
			break;

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_ERROR:
			// The OK button has no action of its own; clicking it just dismisses the dialog.
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();

			if (!StringUtil.isEmpty(errorMessage)) {
				((AlertDialog) dialog).setMessage(errorMessage);
			}
			if (!StringUtil.isEmpty(errorMessageTitle)) {
				((AlertDialog) dialog).setTitle(errorMessageTitle);
			} else {
				((AlertDialog) dialog).setTitle(getString(R.string.entry_save_error_message));
			}
			break;

		// Yes finishes with RESULT_OK without saving anything; No just dismisses the dialog and
		// leaves the cards as they are.
		case DIALOG_CONFIRM_CLOSE:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.discard_entry_title)
					.setMessage(R.string.discard_entry_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(RESULT_OK);
							finish();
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
	 * Checks every card, even after an error, so each invalid field gets the error hint color; the
	 * first flagged field across all cards gets focus through entryCount. Returns false if any
	 * card fails, and error ends up as the last failing card's message.
	 */
	private boolean validate(boolean displayDialog) {

		// Starts as true and is cleared by any card that has value text; backCallback reads it
		// after a call with displayDialog false.
		emptyValues = true;
		boolean result = true;
		int error = 0;
		int entryCount = 0;
		
		for (EntryCard entry : entries) {
			boolean fld_1_err;
			boolean fld_2_err;
			// The cast to EditableEntryType below assumes every type in the spinner is editable.
			EntryType type = (EntryType) entry.getViewHolder().sprTypes.getSelectedItem();
			String value = entry.getViewHolder().edtValue.getText().toString();
			if (!StringUtil.isEmpty(value)) {
				emptyValues = false;
			}
			// type 5 holds two values (systolic and diastolic)
			if (type.getType() == EntryTypeFactory.TYPE_BP) {
				// Blood pressure is validated as one string "systolic diastolic" joined by a
				// space, the same form setValues passes to toValue.
				value += " ";
				value += entry.getViewHolder().edtValue2.getText().toString();
				if (!StringUtil.isEmpty(entry.getViewHolder().edtValue2.getText().toString())) {
					emptyValues = false;
				}
			}
			// A positive result is treated as the string resource id of the error message.
			int res = ((EditableEntryType) type).validate(new EntryContext(AddEntryActivity.this), value);
			if (res > 0) {
				result = false;
				error = res;
				// Maps the blood pressure error to the fields at fault: invalid_bp_value_2 flags
				// both, _sy only the first, _di only the second. Example: an empty diastolic field
				// returning invalid_bp_value_di flags only edtValue2, focuses it if no field was
				// focused yet, and turns error into error_required_value.
				if (type.getType() == EntryTypeFactory.TYPE_BP) {
				   if ((error == R.string.invalid_bp_value_2) ||
					   (error == R.string.invalid_bp_value_sy)) {
					   fld_1_err = true;
				   } else
					   fld_1_err = false;
				   if ((error == R.string.invalid_bp_value_2) ||
					   (error == R.string.invalid_bp_value_di)) {
					   fld_2_err = true;
				   } else
					   fld_2_err = false;
				   EditText edtValue = entry.getViewHolder().edtValue;
				   EditText edtValue2 = entry.getViewHolder().edtValue2;
				   // A flagged field gets the error hint color and an unflagged one gets the
				   // normal hint color back.
				   if (fld_1_err) {
					   edtValue.setHintTextColor(Color.parseColor("#DF5B2F"));
					   if (entryCount == 0)
					       edtValue.requestFocus();
					   error = R.string.error_required_value;
					   entryCount++;
				   } else
				   edtValue.setHintTextColor(Color.parseColor("#B6B6B6"));
				   if (fld_2_err) {
					   edtValue2.setHintTextColor(Color.parseColor("#DF5B2F"));
					   if (entryCount == 0)
					       edtValue2.requestFocus();
					   error = R.string.error_required_value;
					   entryCount++;
				   } else
				   edtValue2.setHintTextColor(Color.parseColor("#B6B6B6"));
				} else {
				    entry.getViewHolder().edtValue.setHintTextColor(getResources().getColor(R.color.error_hint_color));
				   if (entryCount == 0)
					   entry.getViewHolder().edtValue.requestFocus();
				   entryCount++;
				}
			}
		}

		// With displayDialog false the hints are still colored and focus still moves, but no
		// dialog is shown.
		if (!result) {
			if (displayDialog) {
				// The required-value case gets its own title; showErrorDialog resets
				// errorMessageTitle to null once the dialog is up.
				if (error == R.string.error_required_value) {
					errorMessageTitle = getString(R.string.error_required_value_title);
				}
				showErrorDialog(error);
			}
		}

		return result;
	}

	/**
	 * showDialog reads errorMessage and errorMessageTitle through onCreateDialog or
	 * onPrepareDialog, so both must be set before it and the title is cleared only after it.
	 */
	private void showErrorDialog(int resId) {
		errorMessage = getString(resId);
		showDialog(DIALOG_ERROR);
		errorMessageTitle = null;
	}

	private void showErrorDialog(String message) {
		errorMessage = message;
		showDialog(DIALOG_ERROR);
		errorMessageTitle = null;
	}

	/**
	 * Copies one card's widgets into its Entry: the type from the spinner, the category (the DAO's
	 * default when the spinner is empty), the converted value, the note and the subtype.
	 */
	private void setValues(DatabaseHelper dbh, Entry value, int position) {
		ViewHolder holder = entries.get(position).getViewHolder();

		int entryType = ((EntryType) holder.sprTypes.getSelectedItem()).getType();
		value.setType(entryType);

		if (holder.sprCategories.getSelectedItem() == null) {
			value.setCategoryId(dbh.getCategoryDAO().getDefaultCategoryId());
		} else {
			value.setCategoryId(((Category) holder.sprCategories.getSelectedItem()).getId());
		}

		// Conversion uses the factory instance for the type id, while validate used the spinner's
		// own instance.
		EntryType type = EntryTypeFactory.getInstance(entryType);
		String valueStr = holder.edtValue.getText().toString();
		if (type.getType() == EntryTypeFactory.TYPE_BP) {
			valueStr += " ";
			valueStr += holder.edtValue2.getText().toString();
		}
		double actualValue = type.toValue(new EntryContext(AddEntryActivity.this), valueStr);
		value.setValue(actualValue);

		value.setNote(holder.edtNote.getText().toString());

		// The subtype row's visibility, set by setSubTypeValues, decides whether the spinner's
		// subtype is used or the DAO's default subtype id.
		if (getSubTypeVisibility(position)) {
			SubType subtype = (SubType) holder.sprSubTypes.getSelectedItem();
			value.setSubTypeId(subtype.getId());
		} else {
			value.setSubTypeId(dbh.getSubTypeDAO().getDefaultSubTypeId());
		}
	}

	/**
	 * Saves the cards in list order, each through its own DatabaseHelper closed in finally. The
	 * reminder is scheduled before the entry is written, with the card's position as request code.
	 */
	private int save() {

		int position = 0;
		for (EntryCard entry : entries) {
			ReminderInfo reminder = entry.getReminder();
			if (reminder != null) {
				setReminder(reminder, (EntryType) entry.getViewHolder().sprTypes.getSelectedItem(), position);
			}
			Entry value = entry.getEntry();
			// Falls back to a new Entry if the card has none.
			if (value == null) {
				value = new Entry();
			}
			DatabaseHelper dbh = new DatabaseHelper(this);

			try {
				setValues(dbh, value, position);

				// Cards whose Entry reports no change are not written.
				if (value.isModified()) {

					dbh.getWritableDatabase().beginTransaction();
					try {
						dbh.getEntryDAO().save(value);
						dbh.getWritableDatabase().setTransactionSuccessful();
					} catch (Exception e) {
						// On a failed write the error dialog is shown and the method returns at
						// once: cards before this one stay committed and their reminders stay set,
						// while later cards are neither written nor scheduled.
						String errorMessage = e.getClass().getName() + ": " + e.getMessage();
						showErrorDialog(getString(R.string.unexpected_error) + '\n' + errorMessage);
						return RESULT_USER_CANCELED;
					} finally {
						dbh.getWritableDatabase().endTransaction();
					}
				}
			} finally {
				dbh.close();
			}
			position++;
		}
		return Constants.SAVE_RESULT_OK;
	}

	/**
	 * Schedules a one-shot alarm after the reminder's delay. The unit is matched against the
	 * localized unit labels; an unknown unit leaves interval at 0, so the alarm is due at once.
	 */
	public void setReminder(ReminderInfo reminder, EntryType type, int requestCode) {	
		long interval = 0;
		String reminderUnit = reminder.getReminderUnit();
		int reminderTimeQuantity = reminder.getReminderTimeQuantity();
		if (reminderUnit.equals(getString(R.string.period_type_minutes))) {
			// The 60L literal makes the product long; for example 4 weeks is 4*60*60*24*7*1000 =
			// 2,419,200,000 ms, more than an int can hold. A month counts as 30 days.
			interval = reminderTimeQuantity * 60L * 1000;
		} else if (reminderUnit.equals(getString(R.string.period_type_hours))) {
			interval = reminderTimeQuantity * 60L * 60 * 1000;
		} else if (reminderUnit.equals(getString(R.string.period_type_days))) {
			interval = reminderTimeQuantity * 60L * 60 * 24 * 1000;
		} else if (reminderUnit.equals(getString(R.string.period_type_weeks))) {
			interval = reminderTimeQuantity * 60L * 60 * 24 * 7 * 1000;
		} else if (reminderUnit.equals(getString(R.string.period_type_months))) {
			interval = reminderTimeQuantity * 60L * 60 * 24 * 30 * 1000;
		}

		// The receiver gets the message and the persistent flag as extras.
		Intent intent = new Intent(getApplicationContext(), ReminderAlarmReceiver.class);

		// The message names the type of the card whose reminder it is.
		String typesList =  getString(type.getNameResourceId());
		intent.putExtra("com.eldetec.reminder.message", String.format(getString(R.string.reminder_message), typesList));
		intent.putExtra("com.eldetec.reminder.persistent", reminder.isReminderInsistent());

		// Each card of a save passes its own position as request code, so each reminder gets its
		// own PendingIntent and alarm; FLAG_UPDATE_CURRENT puts this reminder's extras into it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP counts in wall-clock time and wakes the device. An alarm set with an equal
		// PendingIntent replaces the earlier one, so a later reminder at the same position takes
		// over the pending alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
	}

	/**
	 * Applies a type change to the card's unit, subtypes and the first value field's keyboard;
	 * non-editable types keep the "preference" keyboard.
	 */
	private void handleTypeChange(ViewHolder holder, int entryType) {
		setUnitOfMeasure(holder);
		setSubTypeValues(holder, entryType);
		EntryType type = EntryTypeFactory.getInstance(entryType);
		if (type instanceof EditableEntryType) {
			Common.setNumericKeyboardType(this, holder.edtValue, ((EditableEntryType) type).getKeyboardType());
		} else {
			Common.setNumericKeyboardType(this, holder.edtValue, "preference");
		}
	}

	/**
	 * Loads the subtypes of the given type from the database and shows or hides the subtype row to
	 * match.
	 */
	private void setSubTypeValues(ViewHolder holder, int type) {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			SubType[] subtypes = dbh.getSubTypeDAO().getSubTypes(type);
			if (subtypes.length == 0) {
				setSubTypeVisibility(false, holder);
				// The hidden spinner still holds the previous type's subtypes, so its unit is not used.
				setUnitOfMeasure(holder, null);
			} else {
				// Refills the spinner, selects the subtype marked as the user default, then shows
				// the row.
				AddEntryHelper.updateSpinnerAdapter(holder.sprSubTypes, R.string.subtypes, subtypes);
				setSubTypeSpinner(-1, holder);
				setSubTypeVisibility(true, holder);
			}
		} finally {
			dbh.close();
		}
	}

	/**
	 * Treats a subtype without a unit as no subtype, so the type decides the unit label on its
	 * own.
	 */
	private void setUnitOfMeasure(ViewHolder holder) {
		SubType subtype = (SubType) holder.sprSubTypes.getSelectedItem();
		if (subtype != null && subtype.getUnit() == null) {
			subtype = null;
		}
		setUnitOfMeasure(holder, subtype);
	}

	private void setUnitOfMeasure(ViewHolder holder, SubType subtype) {
		EntryType type = (EntryType) holder.sprTypes.getSelectedItem();
		// With no type selected the label is left as it is.
		if (type != null) {
			String units = type.getMeasurementUnit(new EntryContext(AddEntryActivity.this), subtype);
			holder.txtUnitOfMeasure.setText(units);
		}
	}

	private void setSubTypeVisibility(boolean visible, ViewHolder holder) {
		View llSubTypes = holder.llSubTypes;
		llSubTypes.setVisibility((visible ? View.VISIBLE : View.GONE));
	}
	
	/**
	 * Reads the row's visibility as state: setValues uses it to decide which subtype id to store.
	 */
	private boolean getSubTypeVisibility(int position) {
		View llSubTypes = entries.get(position).getViewHolder().llSubTypes;
		return llSubTypes.getVisibility() == View.VISIBLE;
	}

	/**
	 * Selects the subtype with the given id, or with id -1 the first one marked as user default;
	 * if nothing matches, the selection is left unchanged. The unit label is refreshed either way.
	 */
	private void setSubTypeSpinner(long id, ViewHolder holder) {
		for (int i = 0; i < holder.sprSubTypes.getCount(); i++) {
			SubType item = (SubType) holder.sprSubTypes.getItemAtPosition(i);
			if (item.getId() == id || (id == -1 && item.isUserDefault())) {
				holder.sprSubTypes.setSelection(i);
				// The second call selects the same item again without animation.
				holder.sprSubTypes.setSelection(i, false);
				break;
			}
		}
		setUnitOfMeasure(holder);
	}

	/**
	 * Reconfigures one card for the given type id; the BP branch switches the card to two value
	 * fields.
	 */
	public void setEntryType(int value, LinearLayout entryView, ViewHolder holder) {
		handleTypeChange(holder, value);
		setSubTypeSpinner(-1, holder);
		// Blood pressure shows the separator and second value row and gives the first row weight
		// 5; any other type hides them and gives it weight 11.
		if (value == EntryTypeFactory.TYPE_BP) {
			Common.showBPNotice(this);
			entryView.findViewById(R.id.row_values_separator).setVisibility(View.VISIBLE);
			entryView.findViewById(R.id.row_values_second).setVisibility(View.VISIBLE);
			final RelativeLayout value_1_container = (RelativeLayout) entryView.findViewById(R.id.row_values_first);
			final LinearLayout.LayoutParams v1cp = (LinearLayout.LayoutParams) value_1_container.getLayoutParams();
			// New LayoutParams with width 0 and a weight, keeping the old height, so the row's
			// width is set by its weight in the LinearLayout.
			final LinearLayout.LayoutParams new_v1cp = new LinearLayout.LayoutParams(0,v1cp.height,5.0f);
			value_1_container.setLayoutParams(new_v1cp);
			holder.edtValue.setHint(R.string.v40_text_systolic);
			holder.edtValue2.setHint(R.string.v40_text_diastolic);
		} else {
			entryView.findViewById(R.id.row_values_separator).setVisibility(View.GONE);
			entryView.findViewById(R.id.row_values_second).setVisibility(View.GONE);
			final RelativeLayout value_1_container = (RelativeLayout) entryView.findViewById(R.id.row_values_first);
			final LinearLayout.LayoutParams v1cp = (LinearLayout.LayoutParams) value_1_container.getLayoutParams();
			final LinearLayout.LayoutParams new_v1cp = new LinearLayout.LayoutParams(0,v1cp.height,11.0f);
			value_1_container.setLayoutParams(new_v1cp);
			holder.edtValue.setHint(R.string.value);
			holder.edtValue2.setHint(R.string.value);
		}
	}

	/**
	 * back_all is true from the top bar icon and false from the back key; only the icon finishes
	 * with result code 10 when nothing is saved.
	 */
	private void backCallback(boolean back_all) {
		// Nothing changed, or every value field empty, just finishes without saving.
		if (changes.isChanged()) {
			boolean result = validate(false);
			// With values present, valid input is saved with a toast and RESULT_OK carrying the
			// entry ids, and invalid input asks whether to discard.
			if (!emptyValues) {
				if (result) {
				    int saveResult = save();
    				// If save returns RESULT_USER_CANCELED neither branch runs, so the activity
    				// stays open behind save's error dialog.
    				if (saveResult == Constants.SAVE_RESULT_OK) {
    					 Toast.makeText(AddEntryActivity.this, R.string.entry_saved, Toast.LENGTH_SHORT).show();
    					 this.setResult(RESULT_OK, getIntentResult());
    					 finish();
    				} else if (saveResult == Constants.SAVE_RESULT_UNMODIFIED) {
    					 finish();
    				} 
				} else {
				    showDialog(DIALOG_CONFIRM_CLOSE);
				}
			} else {
			   if (back_all) setResult(10);
		       finish();
			}
		}
		else {
			if (back_all) setResult(10);
			finish();
		}
	}

	/**
	 * Collects each card's entry id in list order; it runs after save, so it reads the ids save
	 * left on the Entry objects.
	 */
	private Intent getIntentResult() {
		long[] savedEntries = new long[entries.size()];
		int i = 0;
		for (EntryCard entry : entries) {
			savedEntries[i] = entry.getEntry().getId();
			i++;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLongArray(EXTRA_ENTRY_IDENTIFIERS, savedEntries);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Validates with an error dialog, saves, and unless a write failed finishes with RESULT_OK,
	 * the entry ids and saved=true.
	 */
	private void savePressed() {
		try {
			if (validate(true)) {
				int resultStatus = save();
				if (resultStatus != RESULT_USER_CANCELED) {
					Intent result_intent = getIntentResult();
					result_intent.putExtra("saved", true);
					this.setResult(RESULT_OK, result_intent);
					finish();
				}
			}
		} catch (Exception e) {
			// Any exception thrown while validating or saving is shown as an error dialog with its
			// message.
			showErrorDialog(e.getMessage());
		}
	}
	
	/**
	 * The top bar icon acts as back with back_all set.
	 */
	private void formatv40Elements() {
        View cp = findViewById(R.id.top_bar_icon_title);
        cp.setOnClickListener(new View.OnClickListener(){
     	   public void onClick(View v){
     		   backCallback(true);
     	   } 
         });
	}

	/**
	 * Changes only the button's look: full opacity when active, alpha 100 of 255 otherwise.
	 */
	private void formatSaveButton() {
		if (active) {
	    	findViewById(R.id.top_bar_menu_btn).setBackgroundResource(R.drawable.v40_top_bar_save_active);
	        ((TextView) findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(255,255,255,255));
	        ((ImageView) findViewById(R.id.top_bar_save_img)).setAlpha(255);
		} else {
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(0);
	        ((TextView) findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(100,255,255,255));
	        ((ImageView) findViewById(R.id.top_bar_save_img)).setAlpha(100);
		}
	}
	
	/**
	 * The save button calls savePressed whatever the value of active.
	 */
	private void plugMenuToActions() {
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePressed();
			}
		});
	}

	/**
	 * The back key takes the same path as the icon but without result code 10.
	 */
	@Override
	public void onBackPressed() {
		backCallback(false);
	}

	/**
	 * The fragment gets the pressed button and the card's Entry and updates both when a date is
	 * picked.
	 */
	public void showDatePickerDialog(View v, Entry entry) {
		DialogFragment newFragment = new DatePickerFragment(v, entry);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public void showTimePickerDialog(View v, Entry entry, ViewHolder holder) {
		DialogFragment newFragment = new TimePickerFragment(v, entry, holder);
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}
    
	/**
	 * Date picker for one card; the picked date is written into the card's Entry and onto its date
	 * button, and dates after today are not allowed.
	 */
	public static class DatePickerFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {
		
		private View dateView;
		private Entry entry;
		
		/**
		 * The framework restores a showing picker through this constructor. The restored picker
		 * has no card to set, so it is not shown.
		 */
		public DatePickerFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (entry == null) setShowsDialog(false);
		}

		public DatePickerFragment(View dateView, Entry entry) {
			super();
			this.dateView = dateView;
			this.entry = entry;
		}
		
		/**
		 * The dialog opens on the entry's date, with today as the upper limit.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(entry.getEntryDate());
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			final Calendar today = Calendar.getInstance();
			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				DatePicker datePicker = datePickerDialog.getDatePicker();
				datePicker.setMaxDate(today.getTimeInMillis());			
			} else {
				// Older platforms have no getDatePicker, so the dialog's private mDatePicker field
				// is read by reflection.
				final int maxYear = today.get(Calendar.YEAR);
				final int maxMonth = today.get(Calendar.MONTH);
				final int maxDay = today.get(Calendar.DAY_OF_MONTH);
				try {
					Field mDatePickerField = datePickerDialog.getClass().getDeclaredField("mDatePicker");		
					mDatePickerField.setAccessible(true);
					DatePicker mDatePickerInstance = (DatePicker)mDatePickerField.get(datePickerDialog);		    
					
					// init moves the picker to today's date and installs a listener that resets
					// any date after today back to today.
					mDatePickerInstance.init(maxYear, maxMonth,maxDay, new DatePicker.OnDateChangedListener() {
						
						public void onDateChanged(DatePicker view, int year, int month, int day) {
							Calendar newDate = Calendar.getInstance();
							newDate.set(year, month, day);
							if (today.before(newDate)) {
								view.init(maxYear, maxMonth, maxDay, this);
							}
						}
					});			
				} catch (NoSuchFieldException e) {
					// If the field cannot be read, the error is printed and the dialog is returned
					// without the limit.
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return datePickerDialog;
		}
		
		/**
		 * Changes only year, month and day, keeping the entry's hour and minute; unlike onTimeSet,
		 * the category selection is left as it is.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(entry.getEntryDate());
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			((TextView) dateView).setText(dateFormat.format(c.getTime()));
			entry.setEntryDate(c.getTime().getTime());
		}

		/**
		 * Resets a date after today back to today's date.
		 */
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			final Calendar today = Calendar.getInstance();
			final int maxYear = today.get(Calendar.YEAR);
			final int maxMonth = today.get(Calendar.MONTH);
			final int maxDay = today.get(Calendar.DAY_OF_MONTH);
			Calendar newDate = Calendar.getInstance();
			newDate.set(year, monthOfYear, dayOfMonth);
			if (today.before(newDate)) {
				view.init(maxYear, maxMonth, maxDay, this);
			}		
		}
	}
	
	/**
	 * Time picker for one card; the picked time is written into the card's Entry and onto its time
	 * button, and the card's category is updated to match.
	 */
	public static class TimePickerFragment extends android.support.v4.app.DialogFragment implements TimePickerDialog.OnTimeSetListener {
		
		private View timeView;
		private Entry entry;
		private ViewHolder holder;

		/**
		 * The framework restores a showing picker through this constructor. The restored picker
		 * has no card to set, so it is not shown.
		 */
		public TimePickerFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (entry == null) setShowsDialog(false);
		}

		public TimePickerFragment(View timeView, Entry entry, ViewHolder holder) {
			super();
			this.timeView = timeView;
			this.entry = entry;
			this.holder = holder;
		}

		/**
		 * Opens on the entry's hour and minute, with a 24-hour dial when the device uses the
		 * 24-hour format.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(entry.getEntryDate());
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			return new TimePickerDialog(getActivity(), this, hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
		}

		/**
		 * Changes only the hour and minute, keeping the entry's date.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(entry.getEntryDate());
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			((TextView) timeView).setText(timeFormat.format(c.getTime()));
			entry.setEntryDate(c.getTime().getTime());
	        DatabaseHelper dbh = new DatabaseHelper(getActivity());
	        try {
	        	// Asks for the initial category at the new entry time, passing false; the card's
	        	// selection changes only when a category comes back.
	        	Category category = dbh.getCategoryDAO().getInitialCategory(categories, new Date(entry.getEntryDate()), false);
	        	if (category != null) {
	        		AddEntryHelper.updateCategorySelection(holder.sprCategories, category.getId());
	        	}
	        } finally {
	        	dbh.close();
	        }
		}
	}	

	/**
	 * Highlights the border of a value or note field while it has focus; the border views are
	 * looked up in the field's parent, so that parent must be a RelativeLayout.
	 */
	private class FocusListenerForTextField implements View.OnFocusChangeListener {
		public FocusListenerForTextField() {
			super();
		}
		public void onFocusChange(View v, boolean hasFocus) {
			RelativeLayout parent = (RelativeLayout) v.getParent();
			
			// The first field's border ids are tried first, then the second field's; views that
			// neither id finds are skipped.
			View b1 = parent.findViewById(R.id.entry_value_fld1_brdr_1);
	    	View b2 = parent.findViewById(R.id.entry_value_fld1_brdr_2);  
	    	View b3 = parent.findViewById(R.id.entry_value_fld1_brdr_3);
	    	if (b1 == null) 
	    		b1 = parent.findViewById(R.id.entry_value_fld2_brdr_1);
	    	if (b2 == null) 
	    		b2 = parent.findViewById(R.id.entry_value_fld2_brdr_2);
	    	if (b3 == null) 
	    		b3 = parent.findViewById(R.id.entry_value_fld2_brdr_3);

	    	View img = parent.findViewById(R.id.note_pencil);
	    	// Gaining focus doubles the border thickness and colors it; losing focus halves it
	    	// again, so each gain followed by a loss restores the size exactly, e.g. 2 to 4 and
	    	// back to 2.
	    	if (hasFocus) {
	    		if (b1 != null) {
	    			b1.getLayoutParams().height *= 2;         	
	    			b1.setBackgroundColor(Color.rgb(51, 169, 176));
	    		}
	    		if (b2 != null) {
	    			b2.getLayoutParams().width *= 2;         	
	    			b2.setBackgroundColor(Color.rgb(51, 169, 176));
	    		}
	    		if (b3 != null) {
	    			b3.getLayoutParams().width *= 2;         	
	    			b3.setBackgroundColor(Color.rgb(51, 169, 176));
	    		}
	    		if (img != null) 
	    		   ((ImageView) img).setImageResource(R.drawable.v40_addmultiple_note_hint_image_focus);
	    	} else {
	    		if (b1 != null) {
	    		   b1.getLayoutParams().height /= 2;
	    		   b1.setBackgroundColor(Color.rgb(182, 182, 182));
	    		}
	    		if (b2 != null) {
		    		   b2.getLayoutParams().width /= 2;
		    		   b2.setBackgroundColor(Color.rgb(182, 182, 182));
		    	}
	    		if (b3 != null) {
		    		   b3.getLayoutParams().width /= 2;
		    		   b3.setBackgroundColor(Color.rgb(182, 182, 182));
		    	}
	    		if (img != null) 
	    		   ((ImageView) img).setImageResource(R.drawable.v40_addmultiple_note_hint_image);
	    	}
	    	// The layout params were changed in place, so the parent must be redrawn and laid out
	    	// again for the new sizes to appear.
	    	parent.invalidate();
	    	parent.requestLayout(); 
		}
	}
		
	/**
	 * Sets active only when every flag is true; an empty array counts as all set. For example
	 * {true, false} makes it false.
	 */
	private void checkCompilation() {
		for (int i = 0; i < compiled.length; i++) {
			if (compiled[i] == false) {
				active = false;
				return;
			}
		}
		active = true;
	}


	/**
	 * Watches one value field and stores whether it has text in compiled[index].
	 */
	private class TextListenerForValueField implements TextWatcher {

		/**
		 * index is the field's slot in compiled and my_time the generation it was created in.
		 */
		public TextListenerForValueField(int index, long my_time) {
			super();
			this.index  = index;
			this.my_time = my_time;
		}

		private int index = -1;
		private long my_time;

	    public void beforeTextChanged(CharSequence s, int start,
	            int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start,
	            int before, int count) {
	    	// Watchers from an older generation do nothing, since compiled has been replaced and
	    	// their index may belong to another field.
	    	if (my_time == timestamp) {
	    	   // Any text, even a single space, counts as filled.
	    	   if (s.length() > 0)
	    	       compiled[index] = true;
	    	   else
	    		   compiled[index] = false;
	    	   checkCompilation();
	    	   formatSaveButton();
	    	}
	    }

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
	
	/**
	 * Appends one slot to compiled, copying the existing flags, and attaches a watcher for that
	 * slot with the current stamp.
	 */
	private void addTextListenerTo(EditText edt) {
		final int index = compiled.length;
		final boolean[] comp2 = new boolean[compiled.length + 1];
		for (int i = 0; i < compiled.length; i++)
			comp2[i] = compiled[i];
		compiled = comp2;
		final TextListenerForValueField lsn = new TextListenerForValueField(index, timestamp);
		edt.addTextChangedListener(lsn);
		// Setting a space and then the old text makes the new watcher fire, so its flag matches
		// the field's current content: "120" ends true, an empty field ends false.
		final String old_text = edt.getText().toString();
		edt.setText(" ");
		edt.setText(old_text);
		checkCompilation();
		formatSaveButton();
	}
	
	/**
	 * Finds a card's value fields by fixed child indexes in the entry_single_add layout, so
	 * changing that layout's nesting stops the fields from being tracked without any error.
	 */
	private void exploreChildViewsForEditText(LinearLayout entry) {
		try {
		   // Path: child 1, then child 0, then child 1, then child 0, whose child 3 is the first
		   // value field; child 2 of the same container holds the second value field.
		   View v = entry.getChildAt(1);
		   EditText tx1;
		   if (v instanceof LinearLayout) {
		       final LinearLayout ctnr0 = (LinearLayout) v;
		       v = ctnr0.getChildAt(0);
		       if (v instanceof RelativeLayout) {
		           final RelativeLayout ctnr1 = (RelativeLayout) v;
		           v = ctnr1.getChildAt(1);
		           if (v instanceof LinearLayout) {
			           final LinearLayout ctnr2 = (LinearLayout) v;
			           v = ctnr2.getChildAt(0);
		               if (v instanceof RelativeLayout) {
		              	   final RelativeLayout ctnr3 = (RelativeLayout) v;
		              	   if (ctnr3.getChildCount() > 3) {
		              	      v = ctnr3.getChildAt(3);
		              	      if (v instanceof EditText) {
		              		     tx1 = (EditText) v;
		              		     addTextListenerTo(tx1);
	                             addFocusListenerTo(tx1);
		              	      }
		              	   }
		                }
			            v = ctnr2.getChildAt(2);
		                if (v instanceof RelativeLayout) {
		              	   final RelativeLayout ctnr4 = (RelativeLayout) v;
		              	   if (ctnr4.getChildCount() > 3) {
		              	       v = ctnr4.getChildAt(3);
		              	       if (v instanceof EditText) {
		              		       tx1 = (EditText) v;
		              		       // Only the text watcher depends on the container being visible;
		              		       // the focus listener is added to the second field either way.
		              		       if (((View) tx1.getParent()).getVisibility() == View.VISIBLE)
		              		    	   addTextListenerTo(tx1);
		                           addFocusListenerTo(tx1);
		              	       }
		              	   }
		                }
		           }
	           }
		   }
		   // The note gets the focus highlight but no text watcher, so it never affects the save
		   // button.
		   EditText note = (EditText) entry.findViewById(R.id.edtNote);
		   addFocusListenerTo(note);
		} catch (Exception ex) {
			// Any cast or lookup failure is printed and the rest of this card's scan is skipped.
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the tracking for every card: it empties compiled and renews the stamp, which makes
	 * all existing watchers stale, then scans the cards in layout order. For example, a blood
	 * pressure card followed by a single-value card gives three slots.
	 */
	private void aggiustaTextListeners() {

	   final int cc = entriesLayout.getChildCount();
       compiled = new boolean[0];
       timestamp = System.currentTimeMillis();

       // Only LinearLayout children are scanned; each card's root view is one.
       for (int i = 0; i < cc; i++) {
    	   View v = entriesLayout.getChildAt(i);
    	   if (v instanceof LinearLayout) {
    		   final LinearLayout ll = (LinearLayout) v;
    		   exploreChildViewsForEditText(ll);
    	   }    		   
       }
       // Recomputes active and repaints the save button for the rebuilt flags.
       checkCompilation();
       formatSaveButton();
	}
	
	/**
	 * setOnFocusChangeListener replaces any earlier listener, so repeated scans do not stack focus
	 * listeners the way they stack text watchers.
	 */
	private void addFocusListenerTo(EditText edt) {
		final FocusListenerForTextField lsn = new FocusListenerForTextField();
		edt.setOnFocusChangeListener(lsn);
	}
	
}
