/*
 * Edits one category: onCreate loads it by the id in the intent extras or starts a new one,
 * initialize wires the widgets, and bind copies the category into them. Every edit goes through
 * the change detector, which lights the save button once setup is done. Save, back and the top-bar
 * icon all lead to setValues copying the widgets back into the category before the DAO writes it.
 * The activity then finishes with an Intent carrying the category id. Start and end times live as
 * formatted button text and are parsed back on save, with -1 meaning disabled. Dialogs are created
 * once per id and refreshed in onPrepareDialog.
 */
package com.eldetec.ontrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.eldetec.android.widgets.WidgetChangeDetector;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.util.DebugUtil;
import com.eldetec.util.StringUtil;
import com.torvifen.canone.CanOne;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class CategoryActivity extends BaseActivity {

   /**
    * Result codes returned besides RESULT_OK; RESULT_USER_DELETED is set after a confirmed delete.
    */
   public static final int RESULT_USER_CANCELED = 2;
   public static final int RESULT_USER_DELETED = 3;

   /**
    * Extra key for the category id, read in onCreate and written back into the result Intent.
    */
   public static final String EXTRA_INFO_CATEGORY_ID = "com.eldetec.ontrack.category.id";

   /**
    * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them, and the two
    * time ids also tell getTimeButton which button a picker edits.
    */
   private static final int DIALOG_ERROR = 0;
   private static final int DIALOG_CONFIRM_CLOSE = 1;
   private static final int DIALOG_START_TIME = 2;
   private static final int DIALOG_END_TIME = 3;
   private static final int DIALOG_CONFIRM_DELETE = 4;

   private Category category = null;
   /**
    * Message shown by DIALOG_ERROR; showErrorDialog sets it just before showDialog.
    */
   private String errorMessage = null;
   private EditText edtName;
   private CheckBox chkDefault;
   private ToggleButton btnEnableStartTime;
   private Button btnStartTime;
   private ToggleButton btnEnableEndTime;
   private Button btnEndTime;
   /**
    * Locale time format used both to print times onto the buttons and to parse them back, so
    * printing and parsing must use this same format.
    */
   private DateFormat timeFormat;
   private WidgetChangeDetector changes = null;
   /**
    * active turns true on the first user change and makes formatSaveButton draw the save button as
    * enabled; initialized keeps setChanged from doing that while bind fills the widgets.
    */
   private boolean active = false;
   private boolean initialized = false;
   
   @Override
   protected void onResume() {
      super.onResume();
      
      // Logs the category page state on every resume.
      CanOne.logState(getString(R.string.canone_state_category_page));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before setContentView, because window features cannot be requested once content
      // is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.editcategory);
      findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            deletePressed();
         }
      });

      timeFormat = android.text.format.DateFormat.getTimeFormat(this);
      // -1 means no id was passed; any id of zero or more is looked up, and a lookup that returns
      // null also ends in a new category.
      long id = -1;
      Bundle bundle = getIntent().getExtras();
      if (bundle != null && bundle.size() > 0) {
         id = bundle.getLong(EXTRA_INFO_CATEGORY_ID, -1);
      }
      if (id >= 0) {
         // The helper is closed in finally so it is released even if the lookup throws.
         DatabaseHelper dbh = new DatabaseHelper(this);
         try {
            category = dbh.getCategoryDAO().getCategory(id);
         } finally {
            dbh.close();
         }
      }
      // A blank Category puts the screen in add mode, and the title is changed to match.
      if (category == null) {
         category = new Category();
         setTitle(R.string.add_category);
      }
      timeFormat = android.text.format.DateFormat.getTimeFormat(this);
      // The detector must exist before initialize, because the toggle listeners installed there
      // call changes.setChanged.
      changes = new WidgetChangeDetectorCategory((ViewGroup) findViewById(R.id.root));
      initialize();
      // bind may have fired the toggle listeners and marked changes; reset clears that so only
      // user edits count.
      changes.reset();

      initMenu();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DIALOG_ERROR:
         // errorMessage is applied here for the first showing; later showings reuse this dialog
         // and take the message in onPrepareDialog.
         dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.entry_save_error_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(
               @SuppressWarnings("unused") DialogInterface dialog,
               @SuppressWarnings("unused") int whichButton) {
            }
         }).create();
         if (!StringUtil.isEmpty(errorMessage)) {
            ((AlertDialog) dialog).setMessage(errorMessage);
         }
         break;
      case DIALOG_CONFIRM_CLOSE:
         // OK leaves without saving and returns RESULT_CANCELED; Cancel only dismisses, keeping
         // the editor open.
         dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_close_title).setMessage(R.string.confirm_close_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(
               @SuppressWarnings("unused") DialogInterface dialog,
               @SuppressWarnings("unused") int whichButton) {
               /* User clicked OK so exit the activity without saving; nothing was saved */
               setResult(RESULT_CANCELED);
               finish();
            }
         }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(
               @SuppressWarnings("unused") DialogInterface dialog,
               @SuppressWarnings("unused") int whichButton) {
            }
         }).create();
         break;
      case DIALOG_START_TIME:
      case DIALOG_END_TIME:
         dialog = createTimePickerDialog(id);
         break;
      case DIALOG_CONFIRM_DELETE:         
         // Yes deletes through delete() and returns RESULT_USER_DELETED; No only dismisses.
         dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_delete_title).setMessage(R.string.confirm_delete_category_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(
               @SuppressWarnings("unused") DialogInterface dialog,
               @SuppressWarnings("unused") int whichButton) {
               if(delete()) {
                  setResult(RESULT_USER_DELETED);
                  finish();
               }
            }                                                         
         }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(
               @SuppressWarnings("unused") DialogInterface dialog,
               @SuppressWarnings("unused") int whichButton) {
            }
         }).create();
         break;            
      }

      return dialog;
   }
   
   /**
    * Dialogs are cached, so the time picker is updated here instead of recreated
    */  
   @Override
   protected void onPrepareDialog (int id, Dialog dialog) {
      if (id == DIALOG_START_TIME || id == DIALOG_END_TIME) {
         TimePickerDialog timeDialog = (TimePickerDialog)dialog;
         Button button = getTimeButton(id);
         // Text that does not parse gives -1, which becomes 0, the epoch instant; the picker then
         // opens at that instant's hour and minute in the local zone.
         long value = getTimeFromButton(button);
         if (value == -1) {
            value = 0;
         }
         Calendar time = Calendar.getInstance();
         time.setTimeInMillis(value);
         timeDialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
      }
      // The error dialog is built once, so each showing takes the current message.
      if (id == DIALOG_ERROR) {
         ((AlertDialog) dialog).setMessage(errorMessage);
      }
   }
   
   /**
    * Builds a picker for the start or end button, seeded the same way as onPrepareDialog and in
    * 24-hour mode when the device setting asks for it. Its listener keeps the dialog id so it
    * knows which button to update.
    */
   private TimePickerDialog createTimePickerDialog(int dialog) {
      Button button = getTimeButton(dialog);
      long value = getTimeFromButton(button);
      if (value == -1) {
         value = 0;
      }
      Calendar time = Calendar.getInstance();
      time.setTimeInMillis(value);
      return new TimePickerDialog(this, new TimeDialogListener(dialog), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
      
   }

   private Button getTimeButton(int dialog) {
      Button button = null;
      switch (dialog) {
      case DIALOG_START_TIME:
         button = btnStartTime;
         break;
      case DIALOG_END_TIME:
         button = btnEndTime;
         break;
      }

      return button;
   }

   private long getTimeFromButton(int dialog) {
      return getTimeFromButton(getTimeButton(dialog));
   }

   /**
    * Parses the button text into milliseconds; a time-only parse lands on the epoch date, so a
    * text of 09:30 gives 09:30 local time on that day. On ParseException it returns -1, the same
    * value that means disabled.
    */
   private long getTimeFromButton(Button button) {
      long result = -1;
      try {
         result = timeFormat.parse(button.getText().toString()).getTime();
      } catch (ParseException ex) {
      }
      return result;
   }

   private void initialize() {
      edtName = (EditText) findViewById(R.id.edtName);
      chkDefault = (CheckBox) findViewById(R.id.chkDefault);
      btnEnableStartTime = (ToggleButton) findViewById(R.id.tglStartTimeEnabled);
      btnEnableStartTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(
            @SuppressWarnings("unused") CompoundButton buttonView,
            boolean isChecked) {
            Log.d(DebugUtil.getLogKey(CategoryActivity.class),
               "btnEnableStartTime OnCheckedChanged Fired isChecked=" + isChecked);
            // Turning a toggle on fills its button with the current time. Turning it off shows the
            // none text, which setValues ignores because it checks the toggle and not the text.
            btnStartTime.setEnabled(isChecked);
            if (!isChecked) {
               btnStartTime.setText(R.string.none);
            } else {
               btnStartTime.setText(timeFormat.format(new Date()));
            }
            changes.setChanged();
         }

      });
      btnStartTime = (Button) findViewById(R.id.btnEditDefaultStartTime);
      btnStartTime.setOnClickListener(new View.OnClickListener() {
         public void onClick(
            @SuppressWarnings("unused") View view) {
            // showDialog creates the picker on first use and calls onPrepareDialog on every
            // showing.
            showDialog(DIALOG_START_TIME);
         }
      });
      btnEnableEndTime = (ToggleButton) findViewById(R.id.tglEndTimeEnabled);
      btnEnableEndTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(
            @SuppressWarnings("unused") CompoundButton buttonView,
            boolean isChecked) {
            Log.d(DebugUtil.getLogKey(CategoryActivity.class),
               "btnEnableEndTime OnCheckedChanged Fired isChecked=" + isChecked);
            // Same handling as the start-time toggle, applied to the end time.
            btnEndTime.setEnabled(isChecked);
            if (!isChecked) {
               btnEndTime.setText(R.string.none);
            } else {
               btnEndTime.setText(timeFormat.format(new Date()));
            }
            changes.setChanged();
         }

      });
      btnEndTime = (Button) findViewById(R.id.btnEditDefaultEndTime);
      btnEndTime.setOnClickListener(new View.OnClickListener() {
         public void onClick(
            @SuppressWarnings("unused") View view) {
            showDialog(DIALOG_END_TIME);
         }
      });
      // bind runs after every widget field is assigned, because the toggle listeners it may
      // trigger use btnStartTime and btnEndTime. initialized is set only afterwards, so those
      // calls leave the save button inactive.
      bind();
      initialized = true;
   }

   /**
    * The only rule is a non-empty name. interactive is true for the save button, which shows an
    * error, and false for back, which asks to close instead.
    */
   private boolean validate(boolean interactive) {
      if (StringUtil.isEmpty(edtName.getText().toString())) {
         if (interactive) {
            showErrorDialog(R.string.error_empty_value);
         }
         return false;
      }
      return true;
   }
   
   /**
    * Removes the category through the DAO and returns true once the call returns; an exception
    * from the DAO propagates out of the dialog click.
    */
   private boolean delete() {
      DatabaseHelper dbh = new DatabaseHelper(this);
      try {  
         dbh.getCategoryDAO().delete(category);
      } finally {
         dbh.close();
      }
      return true;
   }

   /**
    * Copies the widgets into the category first, then writes only when the category reports a
    * change; false means nothing was written. A DAO exception passes to the caller after the
    * helper is closed.
    */
   private boolean save() {
      DatabaseHelper dbh = new DatabaseHelper(this);
      try {

         setValues();

         if (category.isModified()) {
            dbh.getCategoryDAO().save(category);
         } else {
            return false;
         }
      } finally {
         dbh.close();
      }
      return true;
   }

   /**
    * A stored time of -1 means that time is disabled. Other negative times are real: east of UTC
    * a time shortly after midnight parses to a moment before the epoch.
    */
   private void bind() {
      edtName.setText(category.getName());
      chkDefault.setChecked(category.isUserDefault());
      // Each time button's enabled state follows its toggle, so a disabled time cannot be picked.
      if (category.getStartTime() == -1) {
         btnStartTime.setEnabled(false);
         btnEnableStartTime.setChecked(false);
         btnStartTime.setText(R.string.none);
      } else {
         btnStartTime.setEnabled(true);
         btnEnableStartTime.setChecked(true);
         btnStartTime.setText(timeFormat.format(new Date(category.getStartTime())));
      }

      if (category.getEndTime() == -1) {
         btnEndTime.setEnabled(false);
         btnEnableEndTime.setChecked(false);
         btnEndTime.setText(R.string.none);
      } else {
         btnEndTime.setEnabled(true);
         btnEnableEndTime.setChecked(true);
         btnEndTime.setText(timeFormat.format(new Date(category.getEndTime())));
      }
   }

   /**
    * Reverses bind: a toggle that is off stores -1, and one that is on stores the parsed button
    * text, which can itself be -1 if the text did not parse.
    */
   private void setValues() {
      category.setName(edtName.getText().toString());
      category.setUserDefault(chkDefault.isChecked());
      if (!btnEnableStartTime.isChecked()) {
         category.setStartTime(-1);
      } else {
         category.setStartTime(getTimeFromButton(DIALOG_START_TIME));
      }
      if (!btnEnableEndTime.isChecked()) {
         category.setEndTime(-1);
      } else {
         category.setEndTime(getTimeFromButton(DIALOG_END_TIME));
      }
   }

   /**
    * Picker callback bound to one dialog id, so one class serves both the start and end pickers.
    */
   class TimeDialogListener implements TimePickerDialog.OnTimeSetListener {
      private int dialog;

      public TimeDialogListener(int dialog) {
         this.dialog = dialog;
      }
      public int getDialog() {
         return dialog;
      }
      public void onTimeSet(
         @SuppressWarnings("unused") TimePicker view,
         int hourOfDay,
         int minute) {
         // Starts from the current date and time and overwrites only hour and minute; the date
         // part is lost anyway once getTimeFromButton parses the text back.
         Calendar time = Calendar.getInstance();
         time.set(Calendar.HOUR_OF_DAY, hourOfDay);
         time.set(Calendar.MINUTE, minute);
         Button button = getTimeButton(dialog);
         button.setText(timeFormat.format(time.getTime()));
         // Flags the edit so the save button lights up and back will try to save.
         changes.setChanged();
      }
   }

   /**
    * Both overloads store the message before showDialog, because onPrepareDialog reads the field.
    */
   private void showErrorDialog(int errorMessage) {
      this.errorMessage = getString(errorMessage);
      showDialog(DIALOG_ERROR);
   }

   private void showErrorDialog(String errorMessage) {
      this.errorMessage = errorMessage;
      showDialog(DIALOG_ERROR);
   }
   
   /**
    * Puts the category id under the same extra key used for input; it is built after save, so it
    * carries the id the category holds at that point.
    */
   private Intent getIntentResult() {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putLong(EXTRA_INFO_CATEGORY_ID, category.getId());
      intent.putExtras(bundle);
      return intent;      
   }

   /**
    * Finishes with RESULT_OK only if the name is valid and save wrote something, so an unchanged
    * category keeps the screen open. Any exception, including one from the DAO, is shown in the
    * error dialog.
    */
   private void savePressed() {
      try {
         if (validate(true) && save()) {
            setResult(RESULT_OK, getIntentResult());
            finish();
         }
      } catch (Exception ex) {
         showErrorDialog(ex.getMessage());
      }
   }

   private void discardPressed() {
      setResult(RESULT_USER_CANCELED);
      finish();
   }
   
   private void deletePressed() {
      showDialog(DIALOG_CONFIRM_DELETE);
   }

   private void backCallback() {
      // Back button saves data if changes have been made and data is valid
      // or finishes if there is no change.
      // If data is not valid, a confirmation dialog asks whether to close without saving.
      if (changes.isChanged()) {
         boolean valid = validate(false);
         if (valid) {
            if (save()) {
               Toast.makeText(CategoryActivity.this, R.string.entry_saved, Toast.LENGTH_SHORT).show();
               setResult(RESULT_OK, getIntentResult());
               finish();
            } else {
               // Changed back to the stored values: nothing to save, so back just closes.
               finish();
            }
         } else {
            showDialog(DIALOG_CONFIRM_CLOSE);
         }
      } else {
         finish();      
      }
   }

   /**
    * Makes only changes after initialize mark the screen active and restyle the save button.
    */
   private class WidgetChangeDetectorCategory extends WidgetChangeDetector {
      public WidgetChangeDetectorCategory(ViewGroup root) {
         super(root);
      }

      @Override
      public void setChanged() {      
         super.setChanged ();
         // Skipped during initialize, so bind's own updates never light the save button.
         if (initialized) {
            active = true;
            formatSaveButton();
         }
      }   
   }
   
   /**
    * Draws the save button in its current state, sends the top-bar icon down the same path as
    * back, and sends the top-bar button to save.
    */
   protected void initMenu() {
      formatSaveButton();
      // TopBar icon matches behavior of back button
      findViewById(R.id.top_bar_icon_title).setOnClickListener(new View.OnClickListener() {
         public void onClick (
            @SuppressWarnings("unused") View v) {
            CategoryActivity.this.backCallback();
         }        
      });     
      findViewById(R.id.top_bar_menu_btn).setOnClickListener(new View.OnClickListener() {
         public void onClick (
            @SuppressWarnings("unused") View v) {
            CategoryActivity.this.savePressed();
         }        
      }); 
   }  

   
   /**
    * Active shows the save background with full-opacity text and icon; inactive clears the
    * background and draws both at alpha 100 of 255.
    */
   private void formatSaveButton() {
      if (active) {
         findViewById(R.id.top_bar_menu_btn).setBackgroundResource(R.drawable.v40_top_bar_save_active);
         ((TextView)(findViewById(R.id.top_bar_save_tx))).setTextColor(Color.argb(255,255,255,255));
         ((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(255);          
      } else {
         findViewById(R.id.top_bar_menu_btn).setBackgroundResource(0);
         ((TextView)(findViewById(R.id.top_bar_save_tx))).setTextColor(Color.argb(100,255,255,255));
         ((ImageView)findViewById(R.id.top_bar_save_img)).setAlpha(100);          
      }   
   }
   
   @Override
   public void onBackPressed() {
      backCallback();       
   }

}
