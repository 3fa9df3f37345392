/*
 * Lets the user pick a cutoff date, confirm it, and delete entries through the entry DAO's
 * deleteRecords with that date in millis. The calendar field is shared. initialize trims it with
 * DateUtil.trimTime and moves it six months back. The picker listener updates it, and doPurge both
 * shows it in the confirmation and passes it to the delete. After a successful purge a toast is
 * shown and the screen finishes.
 */
package com.eldetec.ontrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.util.DateUtil;
import com.torvifen.canone.CanOne;

import java.util.Calendar;

public class PurgeActivity extends BaseActivity
{
	private Calendar calendar = Calendar.getInstance();
	private DatePicker dpPurgeDate;
	private Button btnPurge;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		CanOne.logState(getString(R.string.canone_state_purge_page));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
	  
	  // requestWindowFeature must run before setContentView, or Android throws an
	  // AndroidRuntimeException.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  
	  setContentView(R.layout.purge);
	  
	  TextView txtTitle = (TextView)findViewById(R.id.top_bar_title);
	  
	  txtTitle.setText(R.string.purge);
		
		View btnBack = findViewById(R.id.top_bar_icon_title);
		
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	  
	  initialize();
  }	
	
	/**
	 * Initialize the display.
	 */
	private void initialize()
  {
		DateUtil.trimTime(calendar);
		
		// Calendar.add clamps the day of month. For example, the 31st becomes the last day of a
		// shorter target month.
		calendar.add(Calendar.MONTH, -6);
		
		dpPurgeDate = (DatePicker)findViewById(R.id.dpPurgeDate);

		dpPurgeDate.init(calendar.get(Calendar.YEAR),
										 calendar.get(Calendar.MONTH),
										 calendar.get(Calendar.DAY_OF_MONTH),
										 new DatePicker.OnDateChangedListener()
										 {
										 	@Override
											public void onDateChanged(DatePicker dp, int year, int month, int day)
										 	{
											  // set(year, month, day) leaves the hour, minute and
											  // second fields as they are.
											  calendar.set(year, month, day);
										  }
										 }
										 );
		
		btnPurge = (Button)findViewById(R.id.btnPurge); 
		
		btnPurge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doPurge();				
			}
		});
  }
	
	private void doPurge()
  {
		// Confirm the action with the user
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
		
		String date = dateFormat.format(calendar.getTime());
		
		String message = getString(R.string.confirm_message_purge) + " " + date + "?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.confirm_purge);
		
		builder.setMessage(message);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Disabling the button first stops a second purge from starting while this one
				// runs.
				btnPurge.setEnabled(false);
				
				DatabaseHelper dbh = new DatabaseHelper(PurgeActivity.this);
				
				try
				{
					// If deleteRecords throws, the toast and finish are skipped, but the helper is
					// still closed in finally.
					dbh.getEntryDAO().deleteRecords(calendar.getTimeInMillis());

					// Display a toast
					Toast toast = Toast.makeText(getApplicationContext(), R.string.purge_completed, Toast.LENGTH_SHORT);
					
					toast.show();

					finish();
				}
				finally
				{
					dbh.close();
				}
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		builder.show();
  }
}
