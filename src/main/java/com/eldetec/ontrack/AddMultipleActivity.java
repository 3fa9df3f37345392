/*
 * Android screen for recording several entries of different types in one step, all sharing one
 * date and time, note and category. onCreate turns the type names in the launching intent into
 * EntryType objects, loads the categories and calls initialize, which inserts each editable type's
 * table rows into the form. Saving validates every type, then walks the types in list order, reads
 * each one's rows by fixed index arithmetic and writes all entries inside a single database
 * transaction. It then returns their ids to the caller and, if one was set up, schedules a
 * reminder alarm. Static fields pass error text into the dialog callbacks and hold the save
 * button's active state, which the compiled flags recompute as value fields gain or lose text.
 */
package com.eldetec.ontrack;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.android.widgets.WidgetChangeDetector;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.types.EditableEntryType;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.AddEntryHelper;
import com.eldetec.ontrack.util.Common;
import com.eldetec.ontrack.util.Constants;
import com.eldetec.ontrack.util.ReminderAlarmReceiver;
import com.eldetec.util.DateUtil;
import com.eldetec.util.StringUtil;
import com.torvifen.canone.CanOne;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class AddMultipleActivity extends BaseActivity {
	
	/**
	 * Dialog ids given to showDialog and dispatched in onCreateDialog and onPrepareDialog,
	 * alongside AddEntryHelper.DIALOG_ADD_ANOTHER.
	 */
	private static final int DIALOG_DATE = 0;
	private static final int DIALOG_TIME = 1;
	private static final int DIALOG_ERROR = 2;
	private static final int DIALOG_CONFIRM_CLOSE = 3;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them and also passes
	 * every code on to the entry types.
	 */
	private static final int ACTIVITY_CATEGORIES = 0;
	private static final int ACTIVITY_REMINDER = 1;
	
	/**
	 * Bundle key holding entryDate in epoch milliseconds, so the chosen moment survives the
	 * activity being recreated.
	 */
	private static final String STATE_KEY_SELECTED_DATETIME =
		"com.eldetec.ontrack.selectedDateTime";
	
	/**
	 * Extra read in onCreate: a String array of entry type names, each resolved through
	 * EntryTypeFactory.
	 */
	public static final String EXTRA_ENTRIES_TYPES_LIST =
		"AddMultipleAcitivity.entries";
	
	/**
	 * Extra written by getIntentResult: a long array with the ids of the entries saved on this
	 * screen.
	 */
	public static final String EXTRA_ENTRY_IDENTIFIERS =
		"AddMultipleAcitivity.identifiers";
	
	/**
	 * Static so the dialog callbacks can read the text; showErrorDialog fills it just before
	 * showDialog runs.
	 */
	private static String errorMessage = null;
	/**
	 * Optional title for the error dialog; showErrorDialog clears it right after showDialog, so a
	 * title set by validate applies to that one display only.
	 */
	private static String errorMessageTitle = null;
	
	/**
	 * When true, back presses go to backCallback's menu branch, which resets it and redraws the
	 * menu instead of leaving the screen.
	 */
	private static boolean menu_opened = false;
	/**
	 * True only when every tracked value field holds text (see checkCompilation); formatSaveButton
	 * styles the top bar from it. Being static, it keeps its last value across instances.
	 */
	private static boolean active = true;
	
	private DateFormat dateFormat;
	private DateFormat timeFormat;
    /**
     * Starts at the current moment; the date and time dialogs edit it and save stamps every entry
     * with its milliseconds.
     */
    private Calendar entryDate = Calendar.getInstance();
    private Button btnEditDate;
    private Button btnEditTime;
    private EditText edtNote;
    private Spinner sprCategories;
    private Category[] categories = null;
    /**
     * Reminder settings start as off, quantity 1, unit minutes (set in onCreate); the reminder
     * screen's result replaces them.
     */
    private boolean mReminder;
    private int mReminderTimeQuantity;
    private boolean mReminderInsistent;
    private String mReminderUnit;
    private TextView txtReminder;
    /**
     * Ids of the entries written by the last save, in type order; still null if no save has run.
     */
    private long[] savedEntries;
    
    private OnDateSetListener startDateSetListener;
    private OnTimeSetListener startTimeSetListener;
    
    private EntryType[] types;
    
    /**
     * Built over the root view; the date and time listeners mark it changed, and backCallback
     * reads it to decide whether leaving needs a save.
     */
    private WidgetChangeDetector changes = null;
    
    /**
     * One flag per value EditText registered by addTextListenerTo, in registration order; a flag
     * is true while its field holds text.
     */
    private boolean[] compiled = new boolean[0];
    
    @Override
	protected void onResume() {
		super.onResume();
		// Logs the multiple-add page state each time the screen returns to the foreground.
		CanOne.logState(getString(R.string.canone_state_multiple_add_page));
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.dateFormat = android.text.format.DateFormat.getDateFormat(this);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        
        // The title feature must be requested before setContentView, and the layout must exist
        // before initialize looks up its views.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.addmultipleentries);
        
        this.mReminder = false;
    	this.mReminderTimeQuantity = 1;
    	this.mReminderUnit = this.getString(R.string.period_type_minutes);
    	
        // Names the factory does not know come back null and are dropped, so types can be shorter
        // than the extra; for example, names {"a", "b"} with only "a" known give one type.
        String[] names = this.getIntent().getExtras().getStringArray(EXTRA_ENTRIES_TYPES_LIST);
        
        ArrayList<EntryType> list = new ArrayList<EntryType>();
        for (int i = 0; i < names.length; i++) {
        	EntryType type = EntryTypeFactory.getInstance(names[i]);
        	if (type != null) {
        		list.add(type);
        	}
        }
        
        this.types = list.toArray(new EntryType[list.size()]);
        
        DatabaseHelper dbh = new DatabaseHelper(this);
        try {
        	// Categories are loaded before initialize because the category spinner's adapter is
        	// built from this array.
        	this.categories = dbh.getCategoryDAO().getCategories();
        
	        this.initialize(dbh);
        } finally {
        	// The helper is closed in finally so the database connection is released even if
        	// loading or initialization throws.
        	dbh.close();
        }
        
        // Created after initialize, so the type rows are already inside the root view it receives.
        changes = new WidgetChangeDetector((ViewGroup) findViewById(R.id.root));
        
        for (int i = 0; i < this.types.length; i++) {
        	// The notice is shown once for every blood pressure type in the list.
        	if (this.types[i].getType() == EntryTypeFactory.TYPE_BP) {
        		Common.showBPNotice(this);
        	}
        }
        
        this.formatv40Elements();
        this.formatMenu();
        this.formatSaveButton();
        this.plugMenuToActions();
        
        // Finds the first EditText inside row 5's row_values_first container and forces the soft
        // keyboard up with focus on it. Row 5 is the index save reads as the first type's value
        // row.
        TableLayout layout = (TableLayout)this.findViewById(R.id.tblLayout);
        if (this.types.length > 0)
        {
        	RelativeLayout ctnr1 = (RelativeLayout) ((TableRow) layout.getChildAt(5)).getChildAt(0);
        	LinearLayout ctnr2 = null;
        	for (int i = 0; i < ctnr1.getChildCount(); i++) {
        		View chv = ctnr1.getChildAt(i);
        		if (chv instanceof LinearLayout) {
        			ctnr2 = (LinearLayout) chv;
        			break;
        		}
        	}
        	if (ctnr2 != null) {
        		RelativeLayout ctnr3 = null;
        		for (int i = 0; i < ctnr2.getChildCount(); i++) {
	        		View chv = ctnr2.getChildAt(i);
	        		if ((chv instanceof RelativeLayout) && (chv.getId() == R.id.row_values_first)) {
	        			ctnr3 = (RelativeLayout) chv;
	        			break;
	        		}
        		}
	        	if (ctnr3 != null) {
	        		for (int i = 0; i < ctnr3.getChildCount(); i++) {
		        		View chv = ctnr3.getChildAt(i);
		        		if (chv instanceof EditText) {
		        			EditText fld = (EditText) chv;
		        			InputMethodManager imm = (InputMethodManager) 
		        				getSystemService(INPUT_METHOD_SERVICE);
		        			imm.toggleSoftInputFromWindow(fld.getApplicationWindowToken(), 
		        					InputMethodManager.SHOW_FORCED, 0);
		        			fld.requestFocus();
		        			this.getWindow().setSoftInputMode(
		        				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        			break;
		        		}
	        		}
	        	}
        	}
        }
        
        // The note field gets the same focus highlighting as the value fields.
        this.addFocusListenerTo((EditText)this.findViewById(R.id.edtNote));
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// Runs after onCreate, so a saved moment replaces the current-time default, and the
    	// buttons are refreshed to show it.
    	if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_KEY_SELECTED_DATETIME))
    	{
    		long time = savedInstanceState.getLong(STATE_KEY_SELECTED_DATETIME);
    		entryDate.setTimeInMillis(time);
    		updateButtonEntryDate();
    	}
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	outState.putLong(STATE_KEY_SELECTED_DATETIME, entryDate.getTimeInMillis());
    	super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			switch (requestCode) {
				// The category list may have been edited, so the categories are reloaded and the
				// spinner is rebuilt with the initial category for the current moment. This case
				// returns without asking the entry types.
				case ACTIVITY_CATEGORIES:{
					System.out.println(" switch entered ACTIVITY_CATEGORIES");
					this.categories = dbh.getCategoryDAO().getCategories();
					AddEntryHelper.updateSpinnerAdapter(this.sprCategories, R.string.categories, this.categories);
					AddEntryHelper.updateCategorySelection(this.sprCategories, dbh.getCategoryDAO().getInitialCategory(categories, new Date(), true).getId()
);
					return;
				}
				case ACTIVITY_REMINDER: {
					if(intent != null) {
						this.mReminder = intent.getBooleanExtra("KEY_REMINDER", false);
			    		// A missing quantity extra reads as 0.
			    		this.mReminderTimeQuantity = intent.getIntExtra("reminderTimeQuantity", 0);
			    		this.mReminderUnit = intent.getStringExtra("reminderTimeUnit");
						this.mReminderInsistent = intent.getBooleanExtra("KEY_REMINDER_INSISTENT", false);
			    		// The label joins the remind_me_in text, the quantity and the unit text,
			    		// for example a quantity of 15 followed by the minutes unit text.
			    		if(this.mReminder) 
			    			this.txtReminder.setText(this.getString(R.string.remind_me_in) + " " + 
			    					this.mReminderTimeQuantity + " " + this.mReminderUnit);
			    		else
			    			this.txtReminder.setText(R.string.no_reminder);
					}
					break;
				}
			}
			 
			// Each type is offered the result in list order, and the first one that reports it
			// handled stops the loop; the reminder case reaches this loop too because it breaks
			// instead of returning.
			for (int i = 0; i < this.types.length; i++) {
				EditableEntryType type = (EditableEntryType) this.types[i];
				if (type.handleOnActivityResult(this, requestCode, resultCode, intent)) {
					return;
				}
			}
        } finally {
        	dbh.close();
        }
	}
	
	private void initialize(DatabaseHelper dbh)
	{
		// locate date button and show DatePickerDialog when pressed
        this.btnEditDate = (Button) this.findViewById(R.id.btnEditDate);
        this.btnEditDate.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AddMultipleActivity.this.showDialog(DIALOG_DATE);
			}
        });
        
        // initialize date picker dialog and trigger date button update when
        // new date was selected
        this.startDateSetListener = new DatePickerDialog.OnDateSetListener() {
			// Validates the picked day before storing it: an invalid calendar shows an error, and
			// so does any day after the limit, which is today passed through DateUtil.trimTime
			// plus one day.
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance(); 
				DateUtil.trimTime(newDate);
				newDate.set(year, monthOfYear, dayOfMonth);
				if(!DateUtil.isCalendarValid(newDate)) 
					DialogUtil.createErrorDialog(AddMultipleActivity.this, R.string.error, R.string.invalid_date).show();
				else {
					Calendar now = Calendar.getInstance();
					DateUtil.trimTime(now);
					now.add(Calendar.DAY_OF_YEAR, 1);
					if(newDate.after(now)) {
						String message = getString(R.string.future_date);
						DialogUtil.createErrorDialog(AddMultipleActivity.this, R.string.error, message).show();
					}
					else {
						// Only the date fields are set, so the time of day already in entryDate is
						// kept.
						AddMultipleActivity.this.entryDate.set(year, monthOfYear, dayOfMonth);
						AddMultipleActivity.this.updateButtonEntryDate();
						
						AddMultipleActivity.this.changes.setChanged();
					}
				}
			}
        };
        
        // locate time button and show TimePickerDialog when pressed
        this.btnEditTime = (Button) this.findViewById(R.id.btnEditTime);
        this.btnEditTime.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AddMultipleActivity.this.showDialog(DIALOG_TIME);
			}
        });
        
        // initialize time picker dialog and trigger time button update when
        // new time was selected
        this.startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			// Changes hour and minute and keeps the date, then reselects the category that
			// getInitialCategory returns for the new time. A null result leaves the spinner
			// selection as it is.
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				AddMultipleActivity.this.entryDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
				AddMultipleActivity.this.entryDate.set(Calendar.MINUTE, minute);
				AddMultipleActivity.this.updateButtonEntryDate();
				AddMultipleActivity.this.changes.setChanged();
				
				//select the category set for selected time
				DatabaseHelper dbh = new DatabaseHelper(AddMultipleActivity.this);
				try {
					Category category = dbh.getCategoryDAO().getInitialCategory(
							AddMultipleActivity.this.categories,
							AddMultipleActivity.this.entryDate.getTime(),
							false);
					
					if(category != null) {
						AddEntryHelper.updateCategorySelection(AddMultipleActivity.this.sprCategories, category.getId());
					}
				} finally {
					dbh.close();
				}
			}
        }; 
		
		// attach the note edittext field
        this.edtNote = (EditText) this.findViewById(R.id.edtNote);
        // Keeps the note from taking focus at start, so the value field focused in onCreate keeps
        // it.
        this.edtNote.clearFocus();
        
     // initialize the category spinner with its default adapter and counter action
        this.sprCategories = (Spinner) this.findViewById(R.id.sprCategory);
        AddEntryHelper.updateSpinnerAdapter(this.sprCategories, R.string.categories, this.categories);
        AddEntryHelper.updateCategorySelection(this.sprCategories, dbh.getCategoryDAO().getInitialCategory(categories, new Date(), true).getId()
);
        
        this.sprCategories.setOnItemSelectedListener(
        	new AdapterView.OnItemSelectedListener() {
        		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        			int[] typeIds = new int[AddMultipleActivity.this.types.length];
        			for (int i = 0; i < AddMultipleActivity.this.types.length; i++) {
        				typeIds[i] = AddMultipleActivity.this.types[i].getType();
        			}
        			
        		}
        		
        		public void onNothingSelected(AdapterView<?> parent) {
        			// ignore this
        		}
        	}
        );
        
        // attach the listener to the add button
        Button addCategory = (Button) this.findViewById(R.id.btnAddCategory);
        addCategory.setOnClickListener(
        	new OnClickListener(){
        		public void onClick(View v) {
        			AddMultipleActivity.this.startActivityForResult(
        				new Intent(AddMultipleActivity.this, CategoryListActivity.class), 
        				ACTIVITY_CATEGORIES);
        		}
        	}
        );
        
        this.updateButtonEntryDate();
        
        TableLayout layout = (TableLayout) this.findViewById(R.id.tblLayout);
        // skip the first three rows as they aren't related to value data
        for (int i = this.types.length - 1; i >= 0; i--) {
        	if (!(this.types[i] instanceof EditableEntryType)) {
        		continue;
        	}
        	TableRow[] rows = ((EditableEntryType) this.types[i]).getUserInterface(this);
        	for (int j = 0; j < rows.length; j++) {
        		layout.addView(rows[j], j + 3);
        		this.exploreChildViewsForEditText(rows[j]);
        	}
        }
        
        this.txtReminder = (TextView) this.findViewById(R.id.txtReminder);
        // Hands the current reminder state to AddReminderActivity under the same extra keys that
        // onActivityResult reads back.
        this.txtReminder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AddMultipleActivity.this.getApplicationContext(), AddReminderActivity.class);
				intent.putExtra("KEY_REMINDER", mReminder);
	    		intent.putExtra("reminderTimeQuantity", mReminderTimeQuantity);
	    		intent.putExtra("reminderTimeUnit", mReminderUnit);
	    		intent.putExtra("KEY_REMINDER_INSISTENT", mReminderInsistent);
	    		AddMultipleActivity.this.startActivityForResult(intent, ACTIVITY_REMINDER);
			}
        });
	}
	
	/**
	 * Wires the add-another button to AddEntryHelper's dialog and the bottom save button to
	 * savePressed.
	 */
	private void formatv40Elements() {
		RelativeLayout btn_add = (RelativeLayout) this
				.findViewById(R.id.v40_add_add_another_btn);
		btn_add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AddMultipleActivity.this.showDialog(AddEntryHelper.DIALOG_ADD_ANOTHER);
			}
		});

		RelativeLayout btn_save = (RelativeLayout) this
				.findViewById(R.id.v40_add_save_btn);
		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AddMultipleActivity.this.savePressed();
			}
		});
	}
	
	/**
	 * Handles leaving the screen. An open menu is closed first. With unsaved changes, valid input
	 * is saved quietly and the screen finishes, while invalid input asks whether to discard. If
	 * save returns SAVE_RESULT_EXCEPTION it has already shown its error and the screen stays open.
	 * Without changes the screen finishes, with result code 10 when back_all is set.
	 */
	private void backCallback(boolean back_all) {
		if(AddMultipleActivity.menu_opened) {
			AddMultipleActivity.menu_opened = false;
			AddMultipleActivity.this.formatMenu();
		} else {
			if (this.changes.isChanged()) {
				// Passing false checks validity without showing the error dialog.
				boolean result = this.validate(false);
				if(result) {
					int saveResult = AddMultipleActivity.this.save();
					
					if (saveResult == Constants.SAVE_RESULT_OK) {
						Toast.makeText(AddMultipleActivity.this, R.string.entry_saved,
							Toast.LENGTH_SHORT).show();
						
						AddMultipleActivity.this.setResult(RESULT_OK, AddMultipleActivity.this.getIntentResult());
						AddMultipleActivity.this.finish();
					}
					else if(saveResult == Constants.SAVE_RESULT_UNMODIFIED) {
						AddMultipleActivity.this.finish();
					}
				}
				else {
					this.showDialog(DIALOG_CONFIRM_CLOSE);
				}
			} 
			else {
				if(back_all)
					this.setResult(10);	
				AddMultipleActivity.this.finish();
			}
		}
	}
	
	/**
	 * Validates with the error dialog shown, then finishes with RESULT_OK, the saved ids and a
	 * "saved" flag unless save reports an exception. Exceptions thrown outside save's own handling
	 * end in the error dialog.
	 */
	private void savePressed() {
		try { 
			if (AddMultipleActivity.this.validate(true)) {
				int saveResult = AddMultipleActivity.this.save();
				if (saveResult != Constants.SAVE_RESULT_EXCEPTION) {
					Intent result_intent = AddMultipleActivity.this.getIntentResult();
					result_intent.putExtra("saved", true);
					AddMultipleActivity.this.setResult(RESULT_OK, result_intent);
	        		AddMultipleActivity.this.finish();
				}
	    	}
		} catch (Exception e) {
			AddMultipleActivity.this.showErrorDialog(e.getMessage());
		}
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_DATE:
                ((DatePickerDialog) dialog).updateDate(
                	entryDate.get(Calendar.YEAR),
                	entryDate.get(Calendar.MONTH),
                	entryDate.get(Calendar.DAY_OF_MONTH)
                );
                break;
            case DIALOG_TIME:
                ((TimePickerDialog) dialog).updateTime(
                	entryDate.get(Calendar.HOUR_OF_DAY),
                	entryDate.get(Calendar.MINUTE)
                );
            break;
            case DIALOG_ERROR:
            	if (!StringUtil.isEmpty(AddMultipleActivity.errorMessage)) {
            		((AlertDialog) dialog).setMessage(errorMessage);
            	}
            	if (!StringUtil.isEmpty(AddMultipleActivity.errorMessageTitle)) {
            		((AlertDialog) dialog).setTitle(errorMessageTitle);
            	} else {
            		((AlertDialog) dialog).setTitle(this.getString(R.string.entry_save_error_message));
            	}
            	break;
            case AddEntryHelper.DIALOG_ADD_ANOTHER:
            	AddEntryHelper.prepareAddAnotherDialog(dialog, this);
            	break;
        }
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_DATE: {
                final DatePickerDialog datePickerDialog = new DatePickerDialog(
                    this, this.startDateSetListener,
                    entryDate.get(Calendar.YEAR),
                    entryDate.get(Calendar.MONTH),
                    entryDate.get(Calendar.DAY_OF_MONTH)
                );
                dialog = datePickerDialog;
                
                final Calendar today = Calendar.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                DatePicker datePicker = datePickerDialog.getDatePicker();
	                datePicker.setMaxDate(today.getTimeInMillis());
                }
                else {
	                final int maxYear = today.get(Calendar.YEAR);
	                final int maxMonth = today.get(Calendar.MONTH);
	                final int maxDay = today.get(Calendar.DAY_OF_MONTH);
	                try{
						// A reflection failure is only printed, so on old versions the dialog is
						// then returned without the cap; onDateSet still rejects days past its own
						// limit.
						final Field mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
						mDatePickerField.setAccessible(true);
						DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(dialog);
						mDatePickerInstance.init(maxYear, maxMonth, maxDay, new OnDateChangedListener() {
		                    public void onDateChanged(DatePicker view, int year, int month, int day) {
		                        Calendar newDate = Calendar.getInstance();
		                        newDate.set(year, month, day);
		                        if(today.before(newDate))
		                            view.init(maxYear, maxMonth, maxDay, this);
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
            }
            case DIALOG_TIME:
                dialog = new TimePickerDialog(
                	this, this.startTimeSetListener,
                	entryDate.get(Calendar.HOUR_OF_DAY),
                	entryDate.get(Calendar.MINUTE),
                	android.text.format.DateFormat.is24HourFormat(this)
                );
                break;
            case AddEntryHelper.DIALOG_ADD_ANOTHER:
            	dialog = AddEntryHelper.createAddAnotherDialog(this);
            	break;
            case DIALOG_ERROR:
            	dialog = new AlertDialog.Builder(this)
            		.setIcon(android.R.drawable.ic_dialog_alert)
            		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton) {
                        }
                	}).create();
            	if (!StringUtil.isEmpty(AddMultipleActivity.errorMessage)) {
            		((AlertDialog) dialog).setMessage(errorMessage);
            	}
            	if (!StringUtil.isEmpty(AddMultipleActivity.errorMessageTitle)) {
            		((AlertDialog) dialog).setTitle(errorMessageTitle);
            	} else {
            		((AlertDialog) dialog).setTitle(this.getString(R.string.entry_save_error_message));
            	}
            	break;
            case DIALOG_CONFIRM_CLOSE:
            	dialog = new AlertDialog.Builder(this)
        		.setIcon(android.R.drawable.ic_dialog_alert)
        		.setTitle(R.string.discard_entry_title)
                .setMessage(R.string.discard_entry_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			AddMultipleActivity.this.setResult(RESULT_OK, AddMultipleActivity.this.getIntentResult());
            			AddMultipleActivity.this.finish();
                    }
            	})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		 		public void onClick(DialogInterface dialog, int whichButton) {
    		 		}
    		 	}).create();
                break;
            default:
            	dialog = null;
        }
        return dialog;
    }
	
	/**
	 * Shows entryDate on both buttons with the locale date and time formats picked in onCreate.
	 */
	private void updateButtonEntryDate()
    {
    	this.btnEditDate.setText(this.dateFormat.format(this.entryDate.getTime()));
    	this.btnEditTime.setText(this.timeFormat.format(this.entryDate.getTime()));
    }
	
	/**
	 * Each type's validate returns 0 when its fields pass or a positive string resource id
	 * describing the error. Because the loop runs backwards, the kept error belongs to the
	 * earliest failing type: if A and B both fail with ra and rb, B sets rb first and then A
	 * overwrites it with ra.
	 */
	private boolean validate(boolean displayDialog) {
		TableLayout layout = (TableLayout) this.findViewById(R.id.tblLayout);
		
		int result = 0;
		
		int res;
		EditableEntryType type;
		for (int i = this.types.length; i > 0; i--) {
			type = (EditableEntryType) this.types[i - 1];
			res = type.validate(layout);
			if (res > 0) {
				result = res;
			}
		}
		
		if (result != 0) {
			if (displayDialog) {
				// A missing required value gets its own dialog title; other errors use the default
				// title.
				if(result == R.string.error_required_value)
					errorMessageTitle = getString(R.string.error_required_value_title);
				this.showErrorDialog(result);
			}
			return false;
		} else {
			return true;
		}
	}
		
	/**
	 * Writes one Entry per type in a single transaction and returns a Constants save result. Every
	 * entry shares the selected category, the note and entryDate's milliseconds.
	 */
	private int save() {
		// local variables to collect data before save process and read in a 
		// savedEntries parameter to giver it later as a result for view
		ArrayList<Entry> list = new ArrayList<Entry>();
		
		TableLayout layout = (TableLayout) this.findViewById(R.id.tblLayout);

		// step 1: prepare the database instances
		DatabaseHelper dbh = new DatabaseHelper(this);
		
		try {
			String note = edtNote.getText().toString();
			Category category = (Category) sprCategories.getSelectedItem();
			long time = this.entryDate.getTimeInMillis();
		    
			// step 2: initialize the temporary database transaction
			dbh.getWritableDatabase().beginTransaction();
		    
			try {
				// step 3: create the transactional entries
		    	int i;
				for (i = 0; i < this.types.length; i++) {
					// note: skip the first three rows as they aren't related to value data
					View valueView = layout.getChildAt((i * 4) + 5); // layout row with values
					View subtypeView = layout.getChildAt((i * 4) + 4); // layout row with note edittext and subtypes spinner
					
					EditableEntryType type = (EditableEntryType) this.types[i];
					Entry entry = new Entry();
					
					entry.setCategoryId(category.getId());
					entry.setEntryDate(time);
					entry.setNote(note);
					
					type.save(dbh, entry, valueView, subtypeView);
					list.add(entry);
				}
		    	
				// no exception's occur => mark the transaction as successful
				dbh.getWritableDatabase().setTransactionSuccessful();
			} catch (Exception e) {
				String errorMessage = e.getClass().getName() + ": " + e.getMessage();
				this.showErrorDialog(this.getString(R.string.unexpected_error) + '\n' + errorMessage);
				// The inner finally still ends the transaction and the outer finally closes the
				// helper before this value reaches the caller.
				return Constants.SAVE_RESULT_EXCEPTION;
			} finally {
				// step 4: end the transaction
				dbh.getWritableDatabase().endTransaction();
			}
			
			// The ids are read once the types' save calls have run, in the same order as types.
			long[] entries = new long[list.size()];
			for (int i = 0; i < entries.length; i++)
				entries[i] = list.get(i).getId();
			this.savedEntries = entries;
			
			// The reminder is scheduled only after the entries have been written without an
			// exception.
			if(mReminder) {
				setReminder();
			}
		} 
		finally {
			dbh.close(); // avoid memory leak here
		}
		
		return Constants.SAVE_RESULT_OK;
	}
	
	/**
	 * Converts the quantity and unit into milliseconds and schedules a one-shot alarm that many
	 * milliseconds from now. Starting the product with 60L keeps the arithmetic in long: 30 days
	 * is 2,592,000,000 ms, above the int maximum of 2,147,483,647. For example, 2 hours gives 2 ×
	 * 60 × 60 × 1000 = 7,200,000. Months count as 30 days, and an unmatched unit leaves the
	 * interval at 0, so the alarm is due at once.
	 */
	public void setReminder() {
		long interval = 0;
		
		if(this.mReminderUnit.equals(getString(R.string.period_type_minutes))) {
			interval = this.mReminderTimeQuantity * 60L * 1000;
		}
		else if(this.mReminderUnit.equals(getString(R.string.period_type_hours))) {
			interval = this.mReminderTimeQuantity * 60L * 60 * 1000;
		}
		else if(this.mReminderUnit.equals(getString(R.string.period_type_days))) {
			interval = this.mReminderTimeQuantity * 60L * 60 * 24 * 1000;
		}
		else if(this.mReminderUnit.equals(getString(R.string.period_type_weeks))) {
			interval = this.mReminderTimeQuantity * 60L * 60 * 24 * 7 * 1000;
		}
		else if(this.mReminderUnit.equals(getString(R.string.period_type_months))) {
			interval = this.mReminderTimeQuantity * 60L * 60 * 24 * 30 * 1000;
		}
		
		Intent myIntent = new Intent(getApplicationContext(), ReminderAlarmReceiver.class);
		String typesList = "";
		// Joins the type names for the reminder message: three types give "A, B and C", two give
		// "A and B", one gives its name alone, and an empty list gives an empty string.
		if(this.types.length == 1)
			typesList = this.getString(this.types[0].getNameResourceId());
		else {
			for(int i = 0; i < this.types.length; i++) {
				
				if(i == this.types.length - 2)
					typesList += this.getString(this.types[i].getNameResourceId()) + " and ";
				else if(i == this.types.length - 1)
					typesList += this.getString(this.types[i].getNameResourceId());
				else 
					typesList += this.getString(this.types[i].getNameResourceId()) + ", ";
			}
		}
		myIntent.putExtra("com.eldetec.reminder.message", String.format(this.getString(R.string.reminder_message), typesList));
		myIntent.putExtra("com.eldetec.reminder.persistent", this.mReminderInsistent);
		// Request code 0 is reused on every call, so scheduling a new reminder replaces any alarm
		// set earlier through the same PendingIntent; FLAG_UPDATE_CURRENT gives it the new extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
	}
	
	/**
	 * Packs savedEntries under EXTRA_ENTRY_IDENTIFIERS so the caller can find the entries this
	 * screen wrote.
	 */
	private Intent getIntentResult() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLongArray(EXTRA_ENTRY_IDENTIFIERS, this.savedEntries);
		intent.putExtras(bundle);
		return intent;
	}
	
	/**
	 * Stores the resolved message in the static field, where onCreateDialog or onPrepareDialog
	 * reads it while showDialog runs.
	 */
	private void showErrorDialog(int resId) {
		// save the message
		AddMultipleActivity.errorMessage = this.getString(resId);
		
		// and call the onCreateDialog with the actual message
		this.showDialog(DIALOG_ERROR);
		AddMultipleActivity.errorMessageTitle = null;
	}
	
	private void showErrorDialog(String message) {
		// save the message
		AddMultipleActivity.errorMessage = message;
		
		// and call the onCreateDialog with the actual message
		this.showDialog(DIALOG_ERROR);
		AddMultipleActivity.errorMessageTitle = null;
	}
	
	private void formatMenu() {
	}
	
	/**
	 * Active means full white text and icon on the highlighted background; inactive means no
	 * background and alpha 100 of 255. Only the look changes, and the button's listener still
	 * calls savePressed.
	 */
	private void formatSaveButton() {
		if (AddMultipleActivity.active) {
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(R.drawable.v40_top_bar_save_active);
			((TextView)findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(255, 255, 255, 255));
			((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(255);
		} else {
			findViewById(R.id.top_bar_menu_btn).setBackgroundResource(0);
			((TextView)findViewById(R.id.top_bar_save_tx)).setTextColor(Color.argb(100, 255, 255, 255));
			((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(100);
		}
	}
	
	private void plugMenuToActions() {
		// The top bar button saves like the bottom save button; the title icon leaves through
		// backCallback with back_all set.
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AddMultipleActivity.this.savePressed();
			}
		});

		findViewById(R.id.top_bar_icon_title).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AddMultipleActivity.this.backCallback(true);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key leaves with back_all false, so an unchanged screen finishes
		// without result code 10.
		backCallback(false);
	}
	
	/**
	 * Appends the rows of extra types at the end of the table and adds each type to types. Walking
	 * backwards means newTypes {C, D} end up as D's rows, then C's, with types extended by D and
	 * then C, so the table and the array keep the same order.
	 */
	public void mergeNewTypes(EntryType[] newTypes) {
		TableLayout layout = (TableLayout) this.findViewById(R.id.tblLayout);
        for (int i = newTypes.length - 1; i >= 0; i--) {
        	if (!(newTypes[i] instanceof EditableEntryType)) {
        		continue;
        	}
        	TableRow[] rows = ((EditableEntryType) newTypes[i]).getUserInterface(this);
        	int len = layout.getChildCount();
        	for (int j = 0; j < rows.length; j++) {
        		layout.addView(rows[j], j + len);
        		this.exploreChildViewsForEditText(rows[j]);
        	}
        	this.types = ArrayUtils.add(this.types, newTypes[i]);
        }
	}
	
	/**
	 * An empty compiled array counts as complete and makes the save button active.
	 */
	private void checkCompilation() {
		for (int i = 0; i < this.compiled.length; i++) {
			if (!this.compiled[i]) {
				AddMultipleActivity.active = false;
				return;
			}
		}
		
		AddMultipleActivity.active = true;
	}
	
	/**
	 * Grows compiled by one slot, which starts false, and gives the field a watcher bound to that
	 * index. The button goes inactive until the new field gets text.
	 */
	private void addTextListenerTo(EditText edt) {
		int index = this.compiled.length;
		boolean[] newCompiled = new boolean[this.compiled.length + 1];
		for (int i = 0; i < this.compiled.length; i++) {
			newCompiled[i] = this.compiled[i];
		}
		this.compiled = newCompiled;
		
		TextListenerForValueField lsn = new TextListenerForValueField(index);
		edt.addTextChangedListener(lsn);
		
		this.checkCompilation();
		this.formatSaveButton();
	}
	
	/**
	 * Follows a fixed view path inside a type row: child 0 of the row, then its child 1
	 * LinearLayout, whose child 0 and child 2 containers each hold a value EditText at child 3.
	 * The second field is registered only when its container is visible. A row of any other shape
	 * throws a cast or null error that the catch swallows, so it registers no fields, or only
	 * those found before the failure.
	 */
	private void exploreChildViewsForEditText(TableRow row) {
		try {
			// root@TableRow -> RelativeLayout (1)
			RelativeLayout ctnr0 = (RelativeLayout) row.getChildAt(0);
			
			if (ctnr0.getChildCount() > 0) {
				// ctnr0@RelativeLayout -> LinearLayout (2)
				View v = ctnr0.getChildAt(1);
				if (v instanceof LinearLayout) {
					LinearLayout ctnr1 = (LinearLayout) v;
					if (ctnr1.getChildCount() > 2) {
						// ctnr1@LinearLayout -> RelativeLayout (3)
						v = ctnr1.getChildAt(0);
						if (v instanceof RelativeLayout) {
							RelativeLayout ctnr2 = (RelativeLayout) v;
							if (ctnr2.getChildCount() > 3) {
								// ctnr2@RelativeLayout -> EditText (4)
								v = ctnr2.getChildAt(3);
								if (v instanceof EditText) {
									EditText tx1 = (EditText) v;
									this.addTextListenerTo(tx1);
									this.addFocusListenerTo(tx1);
								}
							}
							// ctnr1@LinearLayout -> RelativeLayout (extra)
							RelativeLayout ctnr3 = (RelativeLayout) ctnr1.getChildAt(2);
							if (ctnr3.getChildCount() > 3) {
								v = ctnr3.getChildAt(3);
								if (v instanceof EditText) {
									EditText tx2 = (EditText) v;
									if (((View)tx2.getParent()).getVisibility() == View.VISIBLE) {
										this.addTextListenerTo(tx2);
										this.addFocusListenerTo(tx2);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void addFocusListenerTo(EditText edt) {
		edt.setOnFocusChangeListener(new FocusListenerForTextField());
	}
	
	/**
	 * Keeps its compiled flag in step with the field's text and re-styles the save button on every
	 * change.
	 */
	private class TextListenerForValueField implements TextWatcher {
		
		private int index = -1;

		public TextListenerForValueField(int index) {
			this.index = index;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any text at all counts as filled; clearing the field sets the flag back to false.
			if (s.length() > 0) {
				AddMultipleActivity.this.compiled[this.index] = true;
			} else {
				AddMultipleActivity.this.compiled[this.index] = false;
			}
			
			AddMultipleActivity.this.checkCompilation();
			AddMultipleActivity.this.formatSaveButton();
		}
		
	}
	
	/**
	 * Highlights a field's border views while it has focus. Borders are looked up in the field's
	 * parent, with the fld1 ids tried first and the fld2 ids as fallback. Gaining focus doubles
	 * b1's height and the widths of b2 and b3 and tints them teal, and losing focus halves them
	 * again and tints them grey, so the sizes only return to normal if focus gains and losses
	 * alternate.
	 */
	private class FocusListenerForTextField implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The field's parent must be a RelativeLayout, or this cast throws.
			RelativeLayout parent = (RelativeLayout) v.getParent();
			View b1 = parent.findViewById(R.id.entry_value_fld1_brdr_1);
			View b2 = parent.findViewById(R.id.entry_value_fld1_brdr_2);
			View b3 = parent.findViewById(R.id.entry_value_fld1_brdr_3);
			
			if (b1 == null) {
				b1 = parent.findViewById(R.id.entry_value_fld2_brdr_1);
			}
			if (b2 == null) {
				b2 = parent.findViewById(R.id.entry_value_fld2_brdr_2);
			}
			if (b3 == null) {
				b3 = parent.findViewById(R.id.entry_value_fld2_brdr_3);
			}
			
			View img = parent.findViewById(R.id.note_pencil);
			
			if (hasFocus) {
				if (b1 != null) {
					b1.getLayoutParams().height = b1.getLayoutParams().height * 2;
					b1.setBackgroundColor(Color.rgb(51, 169, 176));
				}
				if (b2 != null) {
					b2.getLayoutParams().width = b2.getLayoutParams().width * 2;
					b2.setBackgroundColor(Color.rgb(51, 169, 176));
				}
				if (b3 != null) {
					b3.getLayoutParams().width = b3.getLayoutParams().width * 2;
					b3.setBackgroundColor(Color.rgb(51, 169, 176));
				}
				if (img != null) {
					((ImageView)img).setImageResource(R.drawable.v40_addmultiple_note_hint_image_focus);
				}
			} else {
				if (b1 != null) {
					b1.getLayoutParams().height = b1.getLayoutParams().height / 2;
					b1.setBackgroundColor(Color.rgb(182, 182, 182));
				}
				if (b2 != null) {
					b2.getLayoutParams().width = b2.getLayoutParams().width / 2;
					b2.setBackgroundColor(Color.rgb(182, 182, 182));
				}
				if (b3 != null) {
					b3.getLayoutParams().width = b3.getLayoutParams().width / 2;
					b3.setBackgroundColor(Color.rgb(182, 182, 182));
				}
				if (img != null) {
					((ImageView)img).setImageResource(R.drawable.v40_addmultiple_note_hint_image);
				}
			}
			
			// Layout params were changed in place, so a new layout pass is requested for the new
			// sizes to show.
			parent.invalidate();
			parent.requestLayout();
		}
		
	}
	
}
