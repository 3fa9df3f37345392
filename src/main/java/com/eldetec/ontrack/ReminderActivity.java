/*
 * Edits one reminder across three tabs: a main form, a checklist of entry types and a checklist of
 * categories. onCreate loads the reminder whose id arrives in the intent extra, or starts a new
 * one. initialize then builds the tabs and adapters, and bind copies the reminder into the
 * widgets. Saving runs the other way: validate checks the form, and save calls setValues to copy
 * the widgets back into the reminder, writing it only if the reminder reports a change. Each
 * database use opens its own DatabaseHelper and closes it in a finally block, and the result code
 * plus the reminder id in the result intent tell the caller what happened.
 */
package com.eldetec.ontrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.eldetec.android.adapter.CheckBoxAdapter;
import com.eldetec.android.widgets.WidgetChangeDetector;
import com.eldetec.android.widgets.WidgetUtil;
import com.eldetec.ontrack.base.BaseTabActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Reminder;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.StringUtil;

public class ReminderActivity extends BaseTabActivity {

	/**
	 * These result codes sit above RESULT_FIRST_USER, so they cannot equal RESULT_OK or
	 * RESULT_CANCELED; the list screen in ReminderListActivity reloads only on RESULT_OK.
	 */
	public static final int RESULT_USER_CANCELED = RESULT_FIRST_USER + 1;
	public static final int RESULT_USER_DELETED = RESULT_FIRST_USER + 2;
	/**
	 * Key for the reminder id in both the incoming intent and the result intent; -1 stands for no
	 * reminder.
	 */
	public static final String EXTRA_INFO_REMINDER_ID = "com.eldetec.ontrack.reminder.id";

	private static final int MENU_SAVE = 0;
	private static final int MENU_DISCARD = 1;
	private static final int MENU_DELETE = 2;

	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_CONFIRM_CLOSE = 1;

	/**
	 * The reminder being edited, assigned only in onCreate and never null after it; bind,
	 * setValues, save, delete and the options menu all work on it.
	 */
	private Reminder reminder = null;

	/**
	 * Last error text, written by showErrorDialog and read when the error dialog is created or
	 * prepared.
	 */
	private String errorMessage = null;

	private EditText edtName;
	private EditText edtText;
	private EditText edtPeriodTime;
	private Spinner sprPeriodType;
	private CheckBox chkPersistent;
	private ListView lvTypes;
	private ListView lvCategories;
	/**
	 * Watches the widgets under R.id.root; the checklist listeners also mark it changed, and
	 * onKeyDown reads it to decide whether Back should save.
	 */
	private WidgetChangeDetector changes = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.editreminder);
		// -1 means no reminder id; it stays -1 when the intent carries no extras, so a new
		// reminder is created below.
		long id = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.size() > 0)
			id = extras.getLong(EXTRA_INFO_REMINDER_ID, -1);
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// find entry to edit into database
			if (id >= 0)
				reminder = dbh.getReminderDAO().getReminder(id);
			// An id with no matching row also falls back to a new reminder, shown with the add
			// title.
			if (reminder == null) {
				reminder = new Reminder();
				this.setTitle(R.string.add_reminder);
			}
			// initialize the layout
			initialize(dbh);
		} finally {
			dbh.close();
		}
		// Built only after initialize has filled the widgets from the reminder.
		changes = new WidgetChangeDetector((ViewGroup) findViewById(R.id.root));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, R.string.save)
				.setIcon(R.drawable.ic_menu_save).setShortcut('1', 's');
		menu.add(0, MENU_DISCARD, 0, R.string.discard_changes)
				.setIcon(R.drawable.ic_menu_close_clear_cancel)
				.setShortcut('2', 'd');
		// Delete is offered only for a reminder whose id is zero or more.
		if (reminder.getId() >= 0)
			menu.add(0, MENU_DELETE, 0, R.string.delete)
					.setIcon(R.drawable.ic_menu_delete).setShortcut('3', 'd');
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SAVE:
			try {
				// The screen closes only when the form is valid and save reports a change; an
				// unchanged entry leaves the screen open. Any exception thrown here becomes the
				// error dialog text.
				if (validate(true)) {
					if (save()) {
						setResult(RESULT_OK, getIntentResult());
						finish();
					}
				}
			} catch (Exception ex) {
				showErrorDialog(ex.getMessage());
			}
			break;
		case MENU_DISCARD:
			setResult(RESULT_USER_CANCELED);
			finish();
			break;
		case MENU_DELETE:
			// delete always returns true, so this branch always finishes with RESULT_USER_DELETED.
			if (delete()) {
				setResult(RESULT_USER_DELETED);
				finish();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.entry_save_error_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								// Empty listener: the button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			// onPrepareDialog also sets the message on every show, including the first.
			if (!StringUtil.isEmpty(this.errorMessage))
				dialog.setMessage(this.errorMessage);
			break;
		case DIALOG_CONFIRM_CLOSE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm_close_title)
					.setMessage(R.string.confirm_close_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Closes without saving, so nothing is reported as saved.
									ReminderActivity.this.setResult(RESULT_CANCELED);
									ReminderActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The error dialog is built once, so each show sets the current message.
		if (id == DIALOG_ERROR && !StringUtil.isEmpty(errorMessage))
			((AlertDialog) dialog).setMessage(errorMessage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back with pending changes saves silently if the input is valid and asks for confirmation
		// if not. If save() reports nothing modified, the activity just closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && changes.isChanged()) {
			// validate(false) checks without showing the error dialog; the confirm dialog covers
			// the invalid case instead.
			boolean valid = this.validate(false);
			if (valid) {
				if (save()) {
					Toast
							.makeText(this, R.string.entry_saved,
									Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK, getIntentResult());
					finish();
				} else
					finish();
			} else
				showDialog(DIALOG_CONFIRM_CLOSE);
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Initialize the tabs and the widgets.
	 */
	private void initialize(DatabaseHelper dbh) {
		// Three tabs in fixed order; tab 0, the main form, is selected first.
		final TabHost tabHost = getTabHost();
		WidgetUtil.checkTabWidget(tabHost);
		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec("edit_tab");
		spec.setIndicator(getString(R.string.main), getResources().getDrawable(
				R.drawable.ic_tab_main));
		spec.setContent(R.id.editTab);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("types_tab");
		spec.setIndicator(getString(R.string.types), getResources()
				.getDrawable(R.drawable.ic_tab_notes));
		spec.setContent(R.id.lvTypes);
		tabHost.addTab(spec);
		spec = tabHost.newTabSpec("categories_tab");
		spec.setIndicator(getString(R.string.categories), getResources()
				.getDrawable(R.drawable.ic_tab_notes));
		spec.setContent(R.id.lvCategories);
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);

		edtName = (EditText) findViewById(R.id.edtName);
		edtText = (EditText) findViewById(R.id.edtText);
		edtPeriodTime = (EditText) findViewById(R.id.edtPeriodTime);
		sprPeriodType = (Spinner) findViewById(R.id.sprPeriodType);
		chkPersistent = (CheckBox) findViewById(R.id.chkPersistent);

		// Spinner positions 0, 1 and 2 stand for minutes, hours and days; bind and setValues use
		// this position as the stored period type, so reordering this array changes the meaning of
		// saved values.
		String[] values = {
			getString(R.string.period_type_minutes),
			getString(R.string.period_type_hours),
			getString(R.string.period_type_days)
		};
		ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprPeriodType.setAdapter(typesAdapter);
		sprPeriodType.setPromptId(R.string.period_type);
		
		EntryContext ec = new EntryContext(this);
		lvTypes = (ListView) findViewById(R.id.lvTypes);
		// Only types EntryTypeFactory reports as visible get a checkbox, so a stored type that is
		// not visible cannot be shown checked and is left out of the types string on the next
		// save.
		EntryType[] types = EntryTypeFactory.getVisibleTypes(ec);
		CheckBoxAdapter<EntryType> entryTypesAdapter = new CheckBoxAdapter<EntryType>(
				this,
				R.layout.list_item_checkbox, types);
		// Toggling a checkbox marks the form changed so that Back saves the new selection.
		entryTypesAdapter
				.setCheckedListener(new CheckBoxAdapter.OnCheckedChangeListener() {

					public void onCheckedChanged(int position, boolean isChecked) {
						changes.setChanged();
					}

				});
		lvTypes.setAdapter(entryTypesAdapter);

		lvCategories = (ListView) findViewById(R.id.lvCategories);
		Category[] categories = dbh.getCategoryDAO().getCategories();
		CheckBoxAdapter<Category> categoriesAdapter = new CheckBoxAdapter<Category>(
				this,
				R.layout.list_item_checkbox, categories);
		categoriesAdapter
				.setCheckedListener(new CheckBoxAdapter.OnCheckedChangeListener() {

					public void onCheckedChanged(int position, boolean isChecked) {
						changes.setChanged();
					}

				});
		lvCategories.setAdapter(categoriesAdapter);

		bind();
	}

	/**
	 * Validates the reminder entry before performing any operation.
	 * 
	 * @param displayDialog
	 *            true to display the error dialog.
	 * @return true if the entry values are valid.
	 */
	private boolean validate(boolean displayDialog) {
		// Period time is checked first, so input such as "12a" or an empty field fails as
		// non-numeric before the name is looked at; an empty name then fails with its own message.
		boolean valid = false;
		try {
			Integer.parseInt(edtPeriodTime.getText().toString());
		} catch (NumberFormatException ex) {
			if (displayDialog)
				showErrorDialog(R.string.error_not_numeric_value);
			return valid;
		}
		if (StringUtil.isEmpty(edtName.getText().toString())) {
			if (displayDialog)
				showErrorDialog(R.string.error_empty_value);
		}
		else
			valid = true;
		return valid;
	}

	/**
	 * Deletes the reminder entry from the database.
	 * 
	 * @return true if the entry has been deleted.
	 */
	private boolean delete() {
		// Returns true whenever the DAO call does not throw; there is no other failure path.
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			dbh.getReminderDAO().delete(this.reminder);
		} finally {
			dbh.close();
		}
		return true;
	}

	/**
	 * Saves the reminder entry in the database.
	 * 
	 * @return true if the entry has been saved.
	 */
	private boolean save() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// setValues parses the period time again, so callers run validate first; otherwise a
			// NumberFormatException leaves this method.
			setValues();
			// check if values have changed
			if (!this.reminder.isModified())
				return false;
			dbh.getReminderDAO().save(this.reminder);
		} finally {
			dbh.close();
		}
		return true;
	}

	/**
	 * Binds data values to UI widgets.
	 */
	private void bind() {
		this.edtName.setText(this.reminder.getName());
		this.edtText.setText(this.reminder.getText());
		this.edtPeriodTime.setText(Integer.toString(this.reminder
				.getPeriodTime()));
		// The stored period type is used directly as the spinner position.
		this.sprPeriodType.setSelection(this.reminder.getPeriodType());
		this.chkPersistent.setChecked(this.reminder.getPersistent());
		CheckBoxAdapter<EntryType> entryTypeAdapter = (CheckBoxAdapter<EntryType>) lvTypes
				.getAdapter();
		// A visible type is checked when the reminder lists it as a default type; categories below
		// are matched the same way by id.
		for (int i = 0; i < entryTypeAdapter.getCount(); i++) {
			entryTypeAdapter.setChecked(i, this.reminder
					.isDefaultType(entryTypeAdapter.getItem(i).getType()));
		}
		CheckBoxAdapter<Category> categoriesAdapter = (CheckBoxAdapter<Category>) lvCategories
				.getAdapter();
		for (int i = 0; i < categoriesAdapter.getCount(); i++) {
			categoriesAdapter.setChecked(i, this.reminder
					.isDefaultCategory(categoriesAdapter.getItem(i).getId()));
		}
	}

	/**
	 * Sets values into the reminder entry.
	 */
	private void setValues() {
		this.reminder.setName(edtName.getText().toString());
		this.reminder.setText(edtText.getText().toString());
		this.reminder.setPeriodTime(Integer.parseInt(edtPeriodTime.getText()
				.toString()));
		this.reminder.setPeriodType(sprPeriodType.getSelectedItemPosition());
		this.reminder.setPersistent(chkPersistent.isChecked());
		// Checked items are joined with commas in list order; with categories of ids 3 and 7
		// checked the result is "3,7", and with none checked it is an empty string.
		StringBuilder sb = new StringBuilder();
		CheckBoxAdapter<EntryType> entryTypeAdapter = (CheckBoxAdapter<EntryType>) lvTypes
				.getAdapter();
		for (int i = 0; i < entryTypeAdapter.getCount(); i++) {
			if (entryTypeAdapter.isChecked(i)) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(entryTypeAdapter.getItem(i).getType());
			}
		}
		this.reminder.setTypes(sb.toString());
		// Clears the builder so the categories string starts empty.
		sb.setLength(0);
		CheckBoxAdapter<Category> categoriesAdapter = (CheckBoxAdapter<Category>) lvCategories
				.getAdapter();
		for (int i = 0; i < categoriesAdapter.getCount(); i++) {
			if (categoriesAdapter.isChecked(i)) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(categoriesAdapter.getItem(i).getId());
			}
		}
		this.reminder.setCategories(sb.toString());
	}

	/**
	 * Shows the error dialog with the given message.
	 * 
	 * @param value
	 *            represents the error message id.
	 */
	private void showErrorDialog(int value) {
		// Both overloads only store the text and show the dialog; onPrepareDialog copies the text
		// into it.
		errorMessage = getString(value);
		showDialog(DIALOG_ERROR);
	}

	/**
	 * Shows the error dialog with the given message.
	 * 
	 * @param value
	 *            represents the error message.
	 */
	private void showErrorDialog(String value) {
		errorMessage = value;
		showDialog(DIALOG_ERROR);
	}

	/**
	 * Returns the result for the calling activity.
	 * 
	 * @return returns the created intent
	 */
	private Intent getIntentResult() {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// Carries the reminder's current id back to the caller, read after the save.
		extras.putLong(EXTRA_INFO_REMINDER_ID, this.reminder.getId());
		intent.putExtras(extras);
		return intent;
	}
}
