/*
 * Lets the user choose whether a log entry gets a reminder, how often it repeats as a quantity and
 * a time unit, and whether it is insistent. onCreate wires radio buttons that enable or disable
 * the quantity and unit controls, plus and minus buttons that step those values, and a Done button
 * that returns the settings to the caller. The same KEY_ extras are read from the starting Intent
 * and written to the result Intent, so the caller uses one set of names both ways. Closing through
 * the top bar returns no data.
 */
package com.eldetec.ontrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.base.BaseActivity;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;

/**
 * Add/Edit the reminder scheduling settings for a log entry.
 */
public class AddReminderActivity extends BaseActivity {

	public final static String EXTRA_INFO_REMINDER_ID="com.eldetec.ontrack.reminder.id";
	
	public final static String KEY_ENTRY_INDEX = "KEY_ENTRY_INDEX";
	public final static String KEY_REMINDER = "KEY_REMINDER";
	public final static String KEY_REMINDER_TIME_QUANTITY = "reminderTimeQuantity";
	public final static String KEY_REMINDER_TIME_UNIT = "reminderTimeUnit";
	protected static final String KEY_REMINDER_INSISTENT = "KEY_REMINDER_INSISTENT";
	
	public final static int RESULT_USER_CANCELED = 2;
	public final static int RESULT_USER_DELETED = 3;
	
	/**
	 * Unit labels from minutes to months; their order is the order the unit buttons step through,
	 * and the unit field holds the label text itself.
	 */
	private ArrayList<String> timeUnits;
	
	// Layout variables
	private int entryIndex;                  // index of the entry to work with
	private RadioButton rdoNoReminder;       // selector if the no reminder should sent
	private RadioButton rdoRemindMe;
	private EditText edtQuantity;            // input field storing the quantity of the reminder cycle
	private EditText edtUnit;
	private Button btnQuantityPlus;
	private Button btnQuantityMinus;
	private Button btnUnitPlus;
	private Button btnUnitMinus;
	private ToggleButton tglInsistentReminder;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_reminder_page));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Android requires this before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_reminder);
        
        // Add onClick listener to "close" button
        findViewById(R.id.top_bar_icon_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED.
				AddReminderActivity.this.finish();
			}
		});
        
        timeUnits=new ArrayList<String>();
        timeUnits.add(getString(R.string.period_type_minutes));
        timeUnits.add(getString(R.string.period_type_hours));
        timeUnits.add(getString(R.string.period_type_days));
        timeUnits.add(getString(R.string.period_type_weeks));
        timeUnits.add(getString(R.string.period_type_months));
        
        // Get the layout fields and programmatically add listeners
        rdoNoReminder=(RadioButton)findViewById(R.id.rdoNoReminder);
        rdoNoReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked events are ignored; the fields follow whichever reminder button
				// becomes checked.
				if (isChecked)
					enableReminderFields(false);
			}
		});
        rdoRemindMe=(RadioButton)findViewById(R.id.rdoRemindMe);
        rdoRemindMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					enableReminderFields(true);
			}
		});
        
        edtQuantity=(EditText)findViewById(R.id.edtQuantity);
        // These defaults are overwritten at the end of onCreate by the Intent's values.
        edtQuantity.setText("1");
        
        edtUnit=(EditText)findViewById(R.id.edtUnit);
        edtUnit.setText(timeUnits.get(0));

        
        btnQuantityPlus=(Button)findViewById(R.id.btnQuantityPlus);
        btnQuantityPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// An empty field counts as 0, so plus gives 1.
				int quantity=getQuantity();
				quantity++;
				edtQuantity.setText(String.valueOf(quantity));
			}
		});
        btnQuantityMinus=(Button)findViewById(R.id.btnQuantityMinus);
        btnQuantityMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int quantity=getQuantity();
				quantity--;
				// The quantity never drops below 1 through this button: from 1 the decrement gives
				// 0 and the field is left as is, and an empty field gives -1 and also stays.
				if (quantity>0)
					edtQuantity.setText(String.valueOf(quantity));
			}
		});
        btnUnitPlus=(Button)findViewById(R.id.btnUnitPlus);
        btnUnitPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// indexOf gives -1 for text that is not one of the labels, so plus then jumps to
				// minutes; at months the index becomes 5, which is out of range, and the field
				// stays.
				int currentIndex=timeUnits.indexOf(edtUnit.getText().toString());
				currentIndex++;
				if (currentIndex<timeUnits.size())
					edtUnit.setText(timeUnits.get(currentIndex));
			}
		});
        btnUnitMinus=(Button)findViewById(R.id.btnUnitMinus);
        btnUnitMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int currentIndex=timeUnits.indexOf(edtUnit.getText().toString());
				currentIndex--;
				// From minutes, or from unknown text at -1, the index goes negative and nothing
				// changes.
				if (currentIndex>=0)
					edtUnit.setText(timeUnits.get(currentIndex));
			}
		});
        
        tglInsistentReminder=(ToggleButton)findViewById(R.id.tglInsistentReminder);
        
        // Set event handler to be called, when the done button is clicked
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// A reminder needs a quantity of 1 or more; the screen stays open until it has one.
            	if (rdoRemindMe.isChecked() && getQuantity() < 1) {
            		DialogUtil.createErrorDialog(AddReminderActivity.this, R.string.error, R.string.error_empty_value).show();
            		return;
            	}
            	Intent data = new Intent();
            	data.putExtra(KEY_ENTRY_INDEX, entryIndex);
            	data.putExtra(KEY_REMINDER, rdoRemindMe.isChecked());
            	// With no reminder chosen the quantity and unit are still sent as they stand, and
            	// the quantity is 0 when the field holds no number.
            	data.putExtra(KEY_REMINDER_TIME_QUANTITY, getQuantity());
            	// The unit is returned as its display label, not as an index.
            	data.putExtra(KEY_REMINDER_TIME_UNIT, edtUnit.getText().toString());
            	data.putExtra(KEY_REMINDER_INSISTENT, tglInsistentReminder.isChecked());
            	setResult(Activity.RESULT_OK, data);
            	
            	finish();
            }
        });
        
        // Load the information from the data comming from the Intent extras
        Intent intent=getIntent();
        // -1 marks a missing index; it is passed back unchanged in the result.
        entryIndex=intent.getIntExtra(KEY_ENTRY_INDEX, -1);
        boolean reminder=intent.getBooleanExtra(KEY_REMINDER, false);
        int reminderTimeQuantity=intent.getIntExtra(KEY_REMINDER_TIME_QUANTITY, 1);
        String reminderUnit=intent.getStringExtra(KEY_REMINDER_TIME_UNIT);
        
        // The extras are applied after the listeners exist, so checking rdoRemindMe here runs its
        // listener and enables the reminder fields.
        rdoRemindMe.setChecked(reminder);
        edtQuantity.setText(String.valueOf(reminderTimeQuantity));
        // A missing unit falls back to minutes, the first label in timeUnits.
        edtUnit.setText(reminderUnit!=null?reminderUnit:getString(R.string.period_type_minutes));
        tglInsistentReminder.setChecked(intent.getBooleanExtra(KEY_REMINDER_INSISTENT, false));
	}
	
	/**
	 * Only the quantity and unit controls change here; the insistent toggle and Done are not
	 * touched.
	 */
	protected void enableReminderFields(boolean enabled) {
		btnQuantityMinus.setEnabled(enabled);
		btnQuantityPlus.setEnabled(enabled);
		btnUnitMinus.setEnabled(enabled);
		btnUnitPlus.setEnabled(enabled);
		edtQuantity.setEnabled(enabled);
		edtUnit.setEnabled(enabled);
	}

	/**
	 * The number in the quantity field, or 0 while it holds none.
	 */
	private int getQuantity() {
		try {
			// Blank, non-digit or out-of-int-range text makes parseInt throw, which falls to 0; a
			// leading sign is accepted, so the field can also yield a negative number.
			return Integer.parseInt(edtQuantity.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
