/*
 * Edits one subtype of an entry type. onCreate reads a subtype id and an entry type id from the
 * launching intent, loads that subtype from the database or starts a new one, and copies its
 * fields into the name, default and unit widgets. A change detector whose setChanged override
 * lights up the top-bar save button is then attached. Saving, whether from the menu, the top-bar
 * button or back with pending changes, copies the widgets into the subtype through setValues and
 * writes it only if the subtype reports itself modified. The caller gets RESULT_OK with the
 * subtype id, RESULT_USER_CANCELED or RESULT_USER_DELETED.
 */
package com.eldetec.ontrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldetec.android.widgets.WidgetChangeDetector;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.StringUtil;
import com.torvifen.canone.CanOne;

public class SubTypeActivity extends BaseActivity {

	public static final String EXTRA_INFO_SUBTYPE_ID = "com.eldetec.ontrack.subtype.id";
	public static final String EXTRA_INFO_TYPE_ID = "com.eldetec.ontrack.type.id";

	/**
	 * Result codes offset from RESULT_FIRST_USER, so the caller can tell a discard or a delete
	 * apart from RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_USER_CANCELED = Activity.RESULT_FIRST_USER + 1;
	public static final int RESULT_USER_DELETED = Activity.RESULT_FIRST_USER + 2;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes the error text every time it is shown.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_CONFIRM_CLOSE = 1;
	private static final int DIALOG_CONFIRM_DELETE = 2;

	private static final int MENU_SAVE = 0;
	private static final int MENU_DISCARD = 1;
	private static final int MENU_DELETE = 2;

	private EditText edtName;
	private CheckBox chkDefault;
	private EditText edtUnits;
	
	/**
	 * Set in onCreate to a loaded or a new SubType and not null after that, which
	 * onCreateOptionsMenu, bind, save and delete rely on.
	 */
	private SubType subtype = null;

	/**
	 * Written by showErrorDialog just before showDialog(DIALOG_ERROR), so that the dialog
	 * callbacks read the latest message.
	 */
	private String errorMessage = null;
	/**
	 * Resolved from EXTRA_INFO_TYPE_ID; bind uses it for the unit text and setValues for the type
	 * id written on save.
	 */
	private EntryType entryType = null;
	private WidgetChangeDetector changes = null;

	// whether the save button is shown as active
	private boolean active = false;

	@Override
	protected void onResume() {
		super.onResume();

		CanOne.logState(getString(R.string.canone_state_subtype_page));
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.editsubtype);

		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePressed();
			}
		});

		// -1 means no existing subtype; it stays -1 when extras are absent, empty or lack the key,
		// and a new SubType is then created below.
		long subtypeId = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.size() > 0) {
				subtypeId = extras.getLong(EXTRA_INFO_SUBTYPE_ID, -1);
				int entryTypeId = extras.getInt(EXTRA_INFO_TYPE_ID, -1);
				entryType = EntryTypeFactory.getInstance(entryTypeId);
			}
		}

		if (subtypeId >= 0) {
			DatabaseHelper dbh = new DatabaseHelper(this);
			try {
				// The helper is closed in finally, so it is released even if the lookup throws.
				subtype = dbh.getSubTypeDAO().getSubType(subtypeId);
			} finally {
				dbh.close();
			}
		}

		// Covers both a missing id and a lookup that gives null; either way the screen edits a
		// fresh SubType under the add title.
		if (subtype == null) {
			subtype = new SubType();
			setTitle(R.string.add_subtype);
		}

		initialize();

		// Created after initialize has filled the widgets, over the root view that holds them.
		changes = new WidgetChangeDetectorSubType((ViewGroup) findViewById(R.id.root));
		
		initMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, R.string.save).setIcon(R.drawable.ic_menu_save)
				.setShortcut('1', 's');
		menu.add(0, MENU_DISCARD, 0, R.string.discard_changes)
				.setIcon(R.drawable.ic_menu_close_clear_cancel).setShortcut('2', 'd');
		// Delete is offered only for a non-negative id, the same test onCreate uses to decide
		// whether to load a stored subtype.
		if (subtype.getId() >= 0) {
			menu.add(0, MENU_DELETE, 0, R.string.delete).setIcon(R.drawable.ic_menu_delete)
					.setShortcut('3', 'd');
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		// save any pending changes
			case MENU_SAVE:
				try {
					// If save() returns false because nothing was modified, the screen stays open
					// with no result set; an exception from either step is shown in the error
					// dialog.
					if (validate(true) && save()) {
						setResult(RESULT_OK, getIntentResult());
						finish();
					}
				} catch (Exception e) {
					showErrorDialog(e.getMessage());
				}
				break;

			case MENU_DISCARD:
				setResult(RESULT_USER_CANCELED);
				finish();
				break;

			case MENU_DELETE:
				// Unlike the on-screen delete button, the menu deletes at once with no
				// confirmation dialog.
				if (delete()) {
					setResult(RESULT_USER_DELETED);
					finish();
				}
				break;

			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}

		return returnValue;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The error dialog is built once, so each showing takes the current message.
		if (id == DIALOG_ERROR) {
			((AlertDialog) dialog).setMessage(errorMessage);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ERROR:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.entry_save_error_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// do nothing
							}
						}).create();

				// Sets text only when non-empty at creation; onPrepareDialog sets the current
				// message again on every showing.
				if (!StringUtil.isEmpty(errorMessage)) {
					((AlertDialog) dialog).setMessage(errorMessage);
				}
				break;

			case DIALOG_CONFIRM_CLOSE:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirm_close_title)
						.setMessage(R.string.confirm_close_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Leaves without saving the edits, so nothing is reported as saved.
								setResult(RESULT_CANCELED);
								finish();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// do nothing
							}
						}).create();
				break;

			case DIALOG_CONFIRM_DELETE:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirm_delete_title)
						.setMessage(R.string.confirm_delete_subtype_message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								// delete() returns true once the DAO call completes; a DAO
								// exception propagates out of this click handler.
								if (delete()) {
									setResult(RESULT_USER_DELETED);
									finish();
								}
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// do nothing
							}
						}).create();
				break;
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;

		// Back with pending changes saves a valid form silently and asks before dropping an
		// invalid one. If save() finds nothing modified, the screen just closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && changes.isChanged()) {
			// Passes false so that no error dialog appears; an invalid form leads to the close
			// confirmation instead.
			boolean result = validate(false);
			if (result) {
				if (save()) {
					Toast.makeText(this, R.string.entry_saved, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK, getIntentResult());
					finish();
				} else {
					// save() false means no modified fields, so the screen closes without setting
					// a result, leaving the default RESULT_CANCELED.
					finish();
				}
			} else {
				showDialog(DIALOG_CONFIRM_CLOSE);
			}
		} else {
			// Other keys, and back with no pending changes, keep the default handling.
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	private void initialize() {
		edtName = (EditText) findViewById(R.id.edtName);
		edtUnits = (EditText)findViewById(R.id.edtUnits);
		chkDefault = (CheckBox) findViewById(R.id.chkDefault);

		bind();
	}

	/**
	 * The only rule is a non-empty name; units and the default flag are not checked. The flag only
	 * decides whether a failure is reported in a dialog.
	 */
	private boolean validate(boolean showDialog) {
		boolean valid = true;

		if (StringUtil.isEmpty(edtName.getText().toString())) {
			if (showDialog) {
				showErrorDialog(R.string.error_empty_value);
			}
			valid = false;
		}

		return valid;
	}

	private boolean delete() {
		// Stays true: if the DAO call fails, the exception reaches the caller and nothing is
		// returned.
		boolean deleted = true;

		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			dbh.getSubTypeDAO().delete(subtype);
		} finally {
			dbh.close();
		}

		return deleted;
	}

	private boolean save() {
		boolean saved = true;

		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// The widgets are copied into the subtype first, so isModified reflects the edits;
			// running inside try keeps the helper closed even if copying throws.
			setValues();
			if (subtype.isModified()) {
				dbh.getSubTypeDAO().save(subtype);
			} else {
				saved = false;
			}
		} finally {
			dbh.close();
		}

		return saved;
	}

	private void bind() {
		edtName.setText(subtype.getName());
		chkDefault.setChecked(subtype.isUserDefault());
		EntryContext ec = new EntryContext(this);
		// The unit text comes from the entry type for this subtype and context, not straight from
		// a SubType field.
		String unit = entryType.getMeasurementUnit(ec, subtype); 
		edtUnits.setText(unit);
	}

	private void setValues() {
		subtype.setName(edtName.getText().toString());
		subtype.setUserDefault(chkDefault.isChecked());
		subtype.setTypeId(entryType.getType());
		// The exact text "null" stores a null unit; any other text, including an empty one, is
		// stored as typed.
		if("null".equals(edtUnits.getText().toString())){
			subtype.setUnit(null);
		} else {

			subtype.setUnit(edtUnits.getText().toString());
		}
	}

	private void showErrorDialog(int id) {
		errorMessage = getString(id);
		showDialog(DIALOG_ERROR);
	}

	private void showErrorDialog(String message) {
		errorMessage = message;
		showDialog(DIALOG_ERROR);
	}

	private Intent getIntentResult() {
		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();

		// Carries the subtype's id after saving, so the caller can tell which record was written.
		bundle.putLong(EXTRA_INFO_SUBTYPE_ID, subtype.getId());
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * Each setChanged call marks the form active and restyles the save button; nothing in this
	 * class resets active to false.
	 */
	private class WidgetChangeDetectorSubType extends WidgetChangeDetector {
		public WidgetChangeDetectorSubType(ViewGroup root) {
			super(root);
		}

		@Override
		public void setChanged() {
			super.setChanged();
			active = true;
			formatSaveButton();
		}
	};
	
	private void initMenu(){
		formatSaveButton();
		
		findViewById(R.id.top_bar_icon_title).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	backCallback();
		    }
		});
		
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				savePressed();
		    }
		});	
	}
	
	/**
	 * Active means the highlighted background with opaque text and icon; inactive means no
	 * background and alpha 100 of 255 for both.
	 */
	private void formatSaveButton() {
		if (active) {
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(R.drawable.v40_top_bar_save_active);
			((TextView)findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(255, 255, 255, 255));
			((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(255);
		} else {
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(0);
			((TextView)findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(100, 255, 255, 255));
			((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(100);
		}
	}
	
	private void savePressed() {
		try {
			if (validate(true) && save()) {
				setResult(RESULT_OK, getIntentResult());
				finish();
			}
		} catch (Exception e) {
			showErrorDialog(e.getMessage());
		}
	}
	
	@SuppressWarnings("unused")
	private void discardPressed() {
		setResult(RESULT_USER_CANCELED);
		finish();
	}
	
	private void deletePressed() {
		showDialog(DIALOG_CONFIRM_DELETE);
	}
	
	/**
	 * Mirrors the back-key handling in onKeyDown; with no pending changes it just finishes without
	 * setting a result.
	 */
	private void backCallback() {
		if (changes.isChanged()) {
			boolean result = validate(false);
			if (result) {
				if (save()) {
					Toast.makeText(this, R.string.entry_saved, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK, getIntentResult());
					finish();
				} else {
					finish();
				}
			} else {
				showDialog(DIALOG_CONFIRM_CLOSE);
			}
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Sends the system back action through the same save-or-confirm flow as the top-bar back
		// icon.
		backCallback();
	}
	
}
