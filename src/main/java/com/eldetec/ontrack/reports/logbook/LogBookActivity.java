/*
 * Lets the user pick a start day, an end day and an output action, then has LogBookProcessor write
 * a log book report to an HTML file on external storage. The start date defaults to day 1 of the
 * month three months back, but a start saved in shared preferences replaces it, and OK saves the
 * current start before the report begins. Both date dialogs change the startDate and endDate
 * Calendars in place, and the processor is handed those same objects. processCompleted takes the
 * finished file and an action, opens it or offers it by email, and closes the screen. A slide-in
 * menu is shown or hidden from a static flag.
 */
package com.eldetec.ontrack.reports.logbook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.EditPreferencesActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.WebViewActivity;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.util.DateUtil;
import com.eldetec.util.DebugUtil;
import com.torvifen.canone.CanOne;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogBookActivity extends BaseActivity {

	/**
	 * processCompleted compares its action argument with these values, and doLogBook passes the
	 * spinner's selected position to the processor, so they follow the order of the
	 * log_book_actions entries.
	 */
	private static final int ACTION_VIEW = 0;
	private static final int ACTION_EMAIL = 1;
	/**
	 * Each dialog id is also the key for getDateCalendar and getDateButton, which map it to its
	 * own Calendar and button.
	 */
	private static final int DIALOG_START_DATE = 0;
	private static final int DIALOG_END_DATE = 1;
	/**
	 * Key under which the start of the last requested report is stored as epoch milliseconds.
	 */
	private static final String PREFS_LAST_REPORT_START_DATE = "LastReportStartDate";

	private Button btnStartDate;
	private Button btnEndDate;
	/**
	 * Both Calendars are changed in place by the date dialogs and given to the processor; endDate
	 * starts as the moment the activity was created.
	 */
	private Calendar startDate = Calendar.getInstance();
	private Calendar endDate = Calendar.getInstance();
	private Spinner sprAction;
	private DateFormat dateFormat;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState( this.getString( R.string.canone_state_logbook_page ) );
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.logbook);
		((TextView) findViewById( R.id.top_bar_title )).setText( R.string.log_book );
		findViewById( R.id.top_bar_icon_title ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		} );

		// initMenu looks up views from the layout, so it must run after setContentView;
		// showHideMenu then applies the static flag, so a menu left open earlier shows open again.
		initMenu();
		showHideMenu();

		// initialize formats the button labels with this locale-aware format, so it must be set
		// first.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		initialize();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_START_DATE:
			case DIALOG_END_DATE:
				dialog = createDatePickerDialog(id);
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if (id == DIALOG_START_DATE || id == DIALOG_END_DATE) {
			final DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
			//The date in the DatePicker cannot be in the future
			final Calendar today = Calendar.getInstance();
			// Pushing today to 23:59 lets any moment of the current day count as not in the
			// future.
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.MILLISECOND, 999);

			// A reused dialog would otherwise still show the day it had when last closed.
			Calendar date = getDateCalendar(id);
			datePickerDialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date
					.get(Calendar.DAY_OF_MONTH));

			// From API 11 the picker enforces its own range: nothing after today, and for the end
			// picker nothing before startDate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				//In Honeycomb we can do a more elegant solution
				DatePicker datePicker = datePickerDialog.getDatePicker();
				datePicker.setMaxDate(today.getTimeInMillis());
				if (id == DIALOG_END_DATE) {
					datePicker.setMinDate(startDate.getTimeInMillis());
				}
			} else {
				//TODO delete this if app support minimum API 11
				final int maxYear = today.get(Calendar.YEAR);
				final int maxMonth = today.get(Calendar.MONTH);
				final int maxDay = today.get(Calendar.DAY_OF_MONTH);
				try {
					Field mDatePickerField = datePickerDialog.getClass().getDeclaredField("mDatePicker");
					mDatePickerField.setAccessible(true);
					DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(datePickerDialog);
					mDatePickerInstance.init(maxYear, maxMonth, maxDay, new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year, int month, int day) {
							// newDate keeps the current time of day, so picking tomorrow gives a
							// moment after today's 23:59 and the picker returns to today.
							Calendar newDate = Calendar.getInstance();
							newDate.set(year, month, day);
							if (today.before(newDate)) {
								view.init(maxYear, maxMonth, maxDay, this);
							}
							if (id == DIALOG_END_DATE) {
								if (newDate.before(startDate)) {
									view.init(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate
											.get(Calendar.DAY_OF_MONTH), this);
								}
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
		}
	}

	/**
	 * The dialog opens on the matching Calendar's day, and its DateDialogListener writes the
	 * chosen day back into that same Calendar.
	 */
	private DatePickerDialog createDatePickerDialog(int dialog) {
		Calendar date = getDateCalendar(dialog);

		return new DatePickerDialog(this, new DateDialogListener(dialog),
				date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	private void initialize() {
		// compute the initial date. Should be 3 months ago
		startDate.add(Calendar.MONTH, -3);
		startDate.set(Calendar.DAY_OF_MONTH, 1);
		
		// grab the start date of the last report
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The computed date is only a fallback; after OK has been pressed once, the start saved
		// then is used.
		long time = prefs.getLong(PREFS_LAST_REPORT_START_DATE, startDate.getTimeInMillis());
		startDate.setTimeInMillis(time);

		btnStartDate = (Button) findViewById(R.id.btnStartDate);
		btnStartDate.setText(dateFormat.format(startDate.getTime()));
		btnStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_START_DATE);
			}
		});

		btnEndDate = (Button) findViewById(R.id.btnEndDate);
		btnEndDate.setText(dateFormat.format(endDate.getTime()));
		btnEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_END_DATE);
			}
		});

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// save the start date value in the shared preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(PREFS_LAST_REPORT_START_DATE, startDate.getTimeInMillis());
				// commit writes synchronously before doLogBook runs, so the saved start is kept
				// even if generation then fails.
				editor.commit();
				doLogBook();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The spinner's selected position is what doLogBook passes to the processor as the action.
		sprAction = (Spinner) findViewById(R.id.sprAction);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources()
				.getStringArray(R.array.log_book_actions));
		sprAction.setAdapter(adapter);
		sprAction.setPromptId(R.string.file_format);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	private void doLogBook() {
		// verify that there is an sdcard
		String state = Environment.getExternalStorageState();
		// Only a mounted external storage state lets the report run; otherwise an error dialog
		// appears and no file is made.
		if ( !state.equals( Environment.MEDIA_MOUNTED ) ) {
			DialogUtil.createErrorDialog(this, R.string.error, R.string.sdcard_unavailable)
					.show();
		} else {
			// get the logbook file descriptor
			File file;
			try {
				file = getLogBookFile();
			} catch (IOException e) {
				// If the output folder cannot be found or made, the error is logged and its text
				// shown in an alert whose OK button only dismisses it; no processor is started.
				Log.e( "OnTrack/Export", "Unexpected error", e );
				new AlertDialog.Builder(this).setIcon( android.R.drawable.ic_dialog_alert ).setMessage(
						e.toString() ).setTitle( R.string.error ).setPositiveButton( R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						} ).show();
				return;
			}

			// execute the logbook generator in background
			LogBookProcessor processor = new LogBookProcessor( this, file, sprAction
					.getSelectedItemPosition(), startDate, endDate );
			processor.execute();
		}
	}

	/**
	 * ACTION_VIEW opens the file in WebViewActivity through a file URL in the "url" extra;
	 * ACTION_EMAIL offers it as an HTML attachment through a chooser; any other value opens
	 * nothing. The activity finishes in every case.
	 */
	void processCompleted(File file, int action) {
		DebugUtil.debug(this, "Logbook finished");
		if (action == ACTION_VIEW) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "file://" + file.getAbsolutePath());
			startActivity(intent);
		} else if (action == ACTION_EMAIL) {
			String subject = getString(R.string.email_subject);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
			sendIntent.setType("text/html");

			String chooserTitle = getString(R.string.email_file);
			startActivity(Intent.createChooser(sendIntent, chooserTitle));
		}
		finish();
	}

	private File getLogBookFile() throws IOException {
		File rootDir = Environment.getExternalStorageDirectory();
		if (!rootDir.exists()) {
			throw new IOException(getString(R.string.no_sdcard));
		}
		// The folder "ontrack" sits at the storage root; mkdir makes only this one level.
		File logBookDir = new File(rootDir, "ontrack");
		if (!logBookDir.exists()) {
			if (!logBookDir.mkdir()) {
				throw new IOException(getString(R.string.create_directory_failed) + " '" + logBookDir.getAbsolutePath()
						+ "'");
			}
		}
		// The name holds day, month, year, then hour on the 12-hour clock, minutes, seconds and
		// four-digit padded milliseconds (42 ms becomes 0042), so runs twelve hours apart share
		// hour digits.
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy-hh_mm_ss_SSSS");

		return new File(logBookDir.getAbsolutePath() + "/logbook_" + sdf.format(new Date()) + ".html");
	}

	/**
	 * Returns null for any id other than the two dialog ids.
	 */
	private Button getDateButton(int dialog) {
		Button button;
		switch (dialog) {
			case DIALOG_START_DATE:
				button = btnStartDate;
				break;
			case DIALOG_END_DATE:
				button = btnEndDate;
				break;
			default:
				button = null;
		}
		return button;
	}

	/**
	 * The field itself is returned, so a caller that changes it changes the activity's dates.
	 */
	private Calendar getDateCalendar(int dialog) {
		Calendar date;
		switch (dialog) {
			case DIALOG_START_DATE:
				date = startDate;
				break;
			case DIALOG_END_DATE:
				date = endDate;
				break;
			default:
				date = null;
		}
		return date;
	}

	/**
	 * One listener per dialog id, fixed when createDatePickerDialog builds the dialog.
	 */
	class DateDialogListener implements DatePickerDialog.OnDateSetListener {

		private int dialog;

		public DateDialogListener(int dialog) {
			this.dialog = dialog;
		}

		public int getDialog() {
			return dialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar date = getDateCalendar(dialog);
			// The earlier value is kept so a rejected day can be put back.
			long shown = date.getTimeInMillis();
			date.set(year, monthOfYear, dayOfMonth);
			if (!DateUtil.isCalendarValid(date)) {
				// A rejected day is taken back, so the date in use stays the one on the button.
				date.setTimeInMillis(shown);
				DialogUtil.createErrorDialog(LogBookActivity.this, R.string.error,
						R.string.invalid_date).show();
			} else {
				DateUtil.trimTime(date);
				// A chosen end day is included: the end moves to the last millisecond of that day.
				if (dialog == DIALOG_END_DATE) {
					date.add(Calendar.DAY_OF_YEAR, 1);
					date.add(Calendar.MILLISECOND, -1);
				}
				Button button = getDateButton(dialog);
				// The label is only updated for an accepted day, so the button and the Calendar
				// agree.
				button.setText(dateFormat.format(date.getTime()));
			}
		}
	}

	// ****************************************************
	// ** MENU CODE
	// ****************************************************
	private static boolean menu_opened = false;

	/**
	 * The flag is static, so the open or closed state is shared by every instance of this
	 * activity.
	 */
	protected void showHideMenu() {
		View menu_view = findViewById( R.id.v40_menu );

		if ( menu_opened )
			menu_view.setVisibility( View.VISIBLE );
		else
			menu_view.setVisibility( View.GONE );
	}

	protected void initMenu() {
		// The menu button opens the menu; the top icon calls onBackPressed, which with the menu
		// open only closes it; the tools and settings items, labelled below with the settings and
		// help texts, open preferences with request code 1 and help; any other view, such as the
		// background, just closes it.
		View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View menu_view = findViewById( R.id.v40_menu );
				// Without the menu view in the layout a tap does nothing.
				if( menu_view!=null ) {
					if ( v==findViewById( R.id.top_bar_menu_btn ) )
						menu_opened = true;
					else {
						if ( v==findViewById( R.id.top_bar_icon ) ) {
							onBackPressed();
						}
						else
						if ( v==menu_view.findViewById( R.id.v40_menu_tools ) ) {
							startActivityForResult( new Intent( getApplicationContext(), EditPreferencesActivity.class ), 1 );
						}
						else
						if ( v==menu_view.findViewById( R.id.v40_menu_settings ) ) {
							startActivity( new Intent( getApplicationContext(), HelpActivity.class ) );
						}

						menu_opened = false;
					}
					showHideMenu();
				}
			}
		};

		View menu_view = findViewById( R.id.v40_menu );

		// Hides the about and help rows and their separators, so two items remain.
		menu_view.findViewById( R.id.v40_menu_separator_2 ).setVisibility( View.GONE );
		menu_view.findViewById( R.id.v40_menu_about ).setVisibility( View.GONE );
		menu_view.findViewById( R.id.v40_menu_separator_3 ).setVisibility( View.GONE );
		menu_view.findViewById( R.id.v40_menu_help ).setVisibility( View.GONE );

		((Button)menu_view.findViewById( R.id.v40_menu_tools )).setText( R.string.v40_menu_item_text_settings );
		((Button)menu_view.findViewById( R.id.v40_menu_settings )).setText( R.string.v40_menu_item_text_help );

		findViewById( R.id.top_bar_icon ).setOnClickListener( clck_lsnr_4_menu );
		findViewById( R.id.top_bar_menu_btn ).setOnClickListener( clck_lsnr_4_menu );

		menu_view.findViewById( R.id.vv0_menu_bg_view ).setOnClickListener( clck_lsnr_4_menu );

		menu_view.findViewById( R.id.v40_menu_tools ).setOnClickListener( clck_lsnr_4_menu );
		menu_view.findViewById( R.id.v40_menu_settings ).setOnClickListener( clck_lsnr_4_menu );
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first; the normal back only runs with the menu closed.
		if ( menu_opened ) {
			menu_opened = false;
			showHideMenu();
		}
		else
			super.onBackPressed();
	}
	// ****************************************************
	// ** END OF MENU CODE
	// ****************************************************
}
