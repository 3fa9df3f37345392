/*
 * Shows an export screen where the user picks a date range, an output format and whether to email
 * the result. The OK button runs doExport, which checks external storage, builds the target file,
 * shows a progress dialog and starts ExportRecords on a new thread. The worker reads an export
 * cursor for the range, writes it through the exporter for the chosen format and posts
 * RESULT_SUCCEEDED or RESULT_FAILED to a Handler made on the UI thread. That Handler dismisses the
 * dialog and either finishes, optionally opening a send chooser, or shows an error. The startDate
 * and endDate Calendars are shared by the date dialogs and doExport.
 */
package com.eldetec.ontrack.export;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.DateUtil;
import com.eldetec.util.ExceptionUtil;
import com.eldetec.util.StringUtil;
import com.torvifen.canone.CanOne;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExportActivity extends BaseActivity {
	/**
	 * The dialog ids double as keys for getDateCalendar and getDateButton.
	 */
	private static final int DIALOG_START_DATE = 0;
	private static final int DIALOG_END_DATE = 1;
	/**
	 * These are the values of Message.what that the worker sends to the Handler.
	 */
	private static final int RESULT_SUCCEEDED = 0;
	private static final int RESULT_FAILED = 1;

	/**
	 * Both start as the current moment. initialize moves the start back, and the date dialogs
	 * change both in place.
	 */
	private Calendar startDate = Calendar.getInstance();
	private Calendar endDate = Calendar.getInstance();

	private DateFormat dateFormat;
	private Button btnStartDate;
	private Button btnEndDate;
	private Spinner sprFileFormat;
	private String fileFormat;
	private CheckBox cbEmail;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_export_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.export);

		TextView title = (TextView) findViewById(R.id.top_bar_title);
		title.setText(R.string.export);
		findViewById(R.id.top_bar_icon_title).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// Uses the device's short date format for the button labels.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		initialize();
	}

	/**
	 * Each date dialog is built once per id and then reused by the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_START_DATE:
		case DIALOG_END_DATE:
			dialog = createDatePickerDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_START_DATE:
		case DIALOG_END_DATE:
			DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
			Calendar date = getDateCalendar(id);
			// onPrepareDialog runs before every showing, so a reused dialog opens on the
			// Calendar's current date. Months are zero-based in both Calendar and DatePicker.
			datePickerDialog.updateDate(date.get(Calendar.YEAR), date
					.get(Calendar.MONTH), date.get(Calendar.DATE));
			break;
		}
	}

	private DatePickerDialog createDatePickerDialog(int id) {
		Calendar date = getDateCalendar(id);
		return new DatePickerDialog(this, new DateDialogListener(id), date
				.get(Calendar.YEAR), date.get(Calendar.MONTH), date
				.get(Calendar.DATE));
	}

	private void initialize() {
		// Prepare sensible defaults
		startDate.add(Calendar.MONTH, -3);
		// The start goes back three months and then to day 1, keeping the time of day, so the 20th
		// of a month becomes the 1st of the month three earlier. The end stays at the moment the
		// screen opened.
		startDate.set(Calendar.DAY_OF_MONTH, 1);

		// Setup user interface
		btnStartDate = (Button) findViewById(R.id.btnStartDate);
		btnStartDate.setText(dateFormat.format(startDate.getTime()));
		btnStartDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_START_DATE);
			}
		});

		btnEndDate = (Button) findViewById(R.id.btnEndDate);
		btnEndDate.setText(dateFormat.format(endDate.getTime()));
		btnEndDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_END_DATE);
			}
		});

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doExport();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Provide values to the file format spinner
		sprFileFormat = (Spinner) findViewById(R.id.sprFormat);
		// The spinner's items are ExportTypeFactory.FORMATS, so the selected text matches a name
		// in getExporter and also serves as the file extension.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,//
				android.R.layout.simple_spinner_item,
				ExportTypeFactory.FORMATS);
		sprFileFormat.setAdapter(adapter);
		sprFileFormat.setPromptId(R.string.file_format);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		cbEmail = (CheckBox) findViewById(R.id.cbEmail);
	}

	private void doExport() {
		// The export is written to the sdcard, so it must be mounted
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			DialogUtil.createErrorDialog(this, R.string.error,
					R.string.sdcard_unavailable).show();
			return;
		}

		// file format
		fileFormat = sprFileFormat.getSelectedItem().toString();

		final File file;
		// Check that we have a valid writable directory
		try {
			// getExportedFile reads fileFormat, so the format must be stored first. An IOException
			// here is shown in a dialog and nothing is exported.
			file = getExportedFile();
		} catch (IOException e) {
			Log.e("OnTrack/Export", "Unexpected error", e);
			new AlertDialog.Builder(this)//
					.setIcon(android.R.drawable.ic_dialog_alert)//
					.setMessage(e.toString())//
					.setTitle(R.string.error)//
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})//
					.show();
			return;
		}

		final String fileName = file.getAbsolutePath();
		// The progress dialog stays up until the Handler dismisses it, whichever result arrives.
		final ProgressDialog pd = ProgressDialog
				.show(
						this,
						getString(R.string.please_wait),
						new StringBuilder()//
								.append(
										getString(R.string.exporting_records))//
								.append('\n').append(
										file.getAbsolutePath())//
								.toString(),
						true);

		// The range ends are read as milliseconds now, so date changes made later do not affect a
		// running export.
		final ExportRecords export = new ExportRecords(// run in background
				getApplication(), // to avoid hanging the UI
				file, startDate.getTimeInMillis(), endDate.getTimeInMillis(),
				fileFormat);

		// The Handler is created on the UI thread, so handleMessage runs there and may touch
		// dialogs and views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pd.dismiss();
				if (msg.what == RESULT_SUCCEEDED) {
					finish();
					if (cbEmail.isChecked()) {
						String subject = getString(R.string.email_subject);
						Intent sendIntent = new Intent(
								Intent.ACTION_SEND);

						sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri
								.parse("file://" + fileName));
						sendIntent.setType("text/"
								+ fileFormat.toLowerCase());
						String title = getString(R.string.email_file);
						startActivity(Intent.createChooser(sendIntent,
								title));
					}
				} else {
					String message;
					// If obj is null or empty, the stored exception's message is tried, then the
					// generic error text.
					if (msg.obj == null) {
						if (export != null
								&& export.getException() != null) {
							message = ExceptionUtil
									.getExceptionMessage(export
											.getException());
						} else {
							message = getString(R.string.unexpected_error);
						}
					} else {
						message = msg.obj.toString();
						if (StringUtil.isEmpty(message)) {
							if (export != null
									&& export.getException() != null) {
								message = ExceptionUtil
										.getExceptionMessage(export
												.getException());
							} else {
								message = getString(R.string.unexpected_error);
							}
						}
					}
					DialogUtil.createErrorDialog(ExportActivity.this,
							R.string.error, message).show();
				}
			}
		};
		// The handler has to be set before the thread starts, because run uses it to build and
		// send its only message.
		export.setHandler(handler);
		Thread thread = new Thread(export);
		thread.start();
	}

	/**
	 * Makes sure an ontrack folder exists at the top of external storage and returns a new file in
	 * it that is not yet created. Failures become IOExceptions carrying a message meant for the
	 * user.
	 */
	private File getExportedFile() throws IOException {
		File file = Environment.getExternalStorageDirectory();
		if (!file.exists()) {
			throw new IOException(getString(R.string.no_sdcard));
		}
		file = new File(file, "ontrack");
		if (!file.exists()) {
			if (!file.mkdir()) {
				throw new IOException(getString(//
						R.string.create_directory_failed)
						+ " '" + file.getAbsolutePath() + "'");
			}
		}

		// hh is the 12-hour clock field and SSSS zero-pads milliseconds to four digits, giving
		// names of the form export_dd_MM_yyyy-hh_mm_ss_SSSS.csv.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"dd_MM_yyyy-hh_mm_ss_SSSS");
		file = new File(file.getAbsolutePath() + "/"//
				+ "export_" + sdf.format(new Date()) + "."
				+ fileFormat.toLowerCase());
		return file;
	}

	/**
	 * Shared by both date dialogs; the id given at construction picks which Calendar and button to
	 * change.
	 */
	class DateDialogListener implements DatePickerDialog.OnDateSetListener {
		private int dialog;

		public DateDialogListener(int dialog) {
			this.dialog = dialog;
		}

		public int getDialog() {
			return this.dialog;
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar date = getDateCalendar(dialog);
			// set changes only year, month and day, leaving the old time fields in place until
			// DateUtil.trimTime runs.
			date.set(year, monthOfYear, dayOfMonth);
			DateUtil.trimTime(date);
			// A chosen end day is included: the end moves to the last millisecond of that day.
			if (dialog == DIALOG_END_DATE) {
				date.add(Calendar.DAY_OF_YEAR, 1);
				date.add(Calendar.MILLISECOND, -1);
			}

			Button button = getDateButton(dialog);
			// Only the label and the Calendar change here; doExport reads the Calendar when OK is
			// pressed.
			button.setText(dateFormat.format(date.getTime()));
		}
	}

	/**
	 * Both lookups return null for any id other than the two dialog ids.
	 */
	private Button getDateButton(int dialog) {
		Button button = null;
		switch (dialog) {
		case DIALOG_START_DATE:
			button = btnStartDate;
			break;
		case DIALOG_END_DATE:
			button = btnEndDate;
			break;
		}
		return button;
	}

	private Calendar getDateCalendar(int dialog) {
		Calendar date = null;
		switch (dialog) {
		case DIALOG_START_DATE:
			date = startDate;
			break;
		case DIALOG_END_DATE:
			date = endDate;
			break;
		}

		return date;
	}

	/*
	 * Export the records in the background
	 */
	public class ExportRecords implements Runnable {
		/**
		 * Runs on a background thread with its own DatabaseHelper. The result reaches the UI only
		 * through handler, and a failure is also kept in exception for the Handler to read.
		 */
		private Context context;
		private Handler handler;
		private long startDate;
		private long endDate;
		private File file;
		/**
		 * Always replaced by the constructor's format argument.
		 */
		private String format = "CSV";
		private Throwable exception;

		public ExportRecords(//
				Application application, //
				File file, //
				long startDate, //
				long endDate, //
				String format//
		) {
			this.context = application;
			this.startDate = startDate;
			this.endDate = endDate;
			this.file = file;
			this.format = format;
		}

		public Throwable getException() {
			return exception;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			Cursor cursor = null;
			DatabaseHelper dbh = null;
			Message message;
			// The inner finally closes the database and cursor on success and failure alike,
			// before the outer catch turns any Throwable into a RESULT_FAILED message. message is
			// set on both paths, so exactly one message is sent.
			try {
				try {
					dbh = new DatabaseHelper(context);
					cursor = dbh.getEntryDAO().getExportCursor(startDate, endDate);
					writeRecords(dbh, cursor);
					message = handler.obtainMessage(RESULT_SUCCEEDED, context
							.getString(R.string.export_succeeded));
				} finally {
					DatabaseHelper.close(dbh, cursor);
				}
			} catch (Throwable e) {
				exception = e;
				message = handler.obtainMessage(RESULT_FAILED, ExceptionUtil
						.getExceptionMessage(e));
				Log.e("OnTrack/ExportActivity", "Unexpected Error", e);
			}
			handler.sendMessage(message);
		}

		private void writeRecords(DatabaseHelper dbh, Cursor cursor)
				throws IOException, FileNotFoundException {
			EntryContext ec = new EntryContext(context);
			// Entries filed under the default sub-type or category are written with an empty field
			// for it, compared by name.
			SubType defaultSubType = dbh.getSubTypeDAO().getDefaultSubType();
			Category defaultCategory = dbh.getCategoryDAO()
					.getDefaultCategory();
			// The file is written as UTF-8 whatever the platform's default charset is.
			BufferedWriter out = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
			PrintWriter writer = new PrintWriter(out);
			try {
				ExportType exporter = ExportTypeFactory.getExporter(format);
				exporter.writeHeader(context, writer);
				// Cursor columns are read as 0 id, 1 entry time, 2 type number, 3 sub-type name, 4
				// category name, 5 stored value and 6 note.
				while (cursor.move(1)) {
					EntryType entryType = EntryTypeFactory.getInstance(cursor
							.getInt(2));
					String subtype = cursor.getString(3);
					if (defaultSubType != null
							&& StringUtil.isEqual(defaultSubType.getName(),
									subtype)) {
						subtype = "";
					}
					String category = cursor.getString(4);
					if (defaultCategory != null
							&& StringUtil.isEqual(defaultCategory.getName(),
									category)) {
						category = "";
					}
					// For the value, the entry type converts the stored long into its actual value
					// and then formats that for display.
					exporter//
							.writeRecord(
									context,
									writer,
									cursor.getLong(0), // id
									cursor.getLong(1), // entry time
									EntryTypeFactory.getTypeString(cursor
											.getInt(2)), // entry type
									subtype, // subtype
									category, // category
									entryType.getFormattedValue(ec, entryType
											.toActualValue(ec, cursor
													.getLong(5))), // value
									cursor.getString(6) // notes
									);
				}
				exporter.writeFooter(context, writer);
				// PrintWriter keeps write errors to itself; checkError flushes and reports them.
				if (writer.checkError()) {
					throw new IOException("Could not write '" + file.getAbsolutePath() + "'");
				}
			} finally {
				// Closing the PrintWriter closes the wrapped BufferedWriter and file stream as
				// well.
				writer.close();
				out.close();
			}
		}
	}

}
