/*
 * Robolectric tests of the data tools: export in each format, backup and restore, the file chooser
 * restore falls back on, and purge. setUp reports external storage as mounted and points ontrack
 * at the ontrack folder there. It also clears BackupActivity's static completed_backup_path, which
 * backup() polls. Rows are written with save() and compared through dump(), a text image of every
 * table. Background work is awaited with waitFor, which pumps the main looper until a condition
 * holds, and dialogs are reached through the Robolectric dialog shadows. Chooser results are
 * passed between levels by hand with receiveResult.
 */
package com.eldetec.ontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldetec.ontrack.backup.BackupActivity;
import com.eldetec.ontrack.backup.RestoreActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.export.ExportActivity;
import com.eldetec.ontrack.export.ExportTypeFactory;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.filechooser.FileChooserActivity;
import com.eldetec.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Milliseconds in a day, 24 * 3600 * 1000 = 86,400,000; the L makes the product a long.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Application app;
	private File ontrack;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ontrack = new File(Environment.getExternalStorageDirectory(), "ontrack");
		// A static field, so a path left by an earlier test would end backup()'s wait at once.
		BackupActivity.completed_backup_path = null;
	}

	@Test
	public void exportWritesEachFormatWithTheEntriesInItsRange() throws Exception {
		long now = System.currentTimeMillis();
		// 10 days back is expected inside the default export range and 200 days back outside it,
		// so only the weight row may appear.
		save(EntryTypeFactory.TYPE_WEIGHT, now - 10 * DAY, 70, "recent weigh-in");
		save(EntryTypeFactory.TYPE_PULSE, now - 200 * DAY, 60, "long ago");
		// One expected fragment per FORMATS index: a quoted CSV note, an XML note in CDATA, an
		// HTML table cell.
		String[] marks = { ",\"recent weigh-in\"", "<note><![CDATA[recent weigh-in]]></note>", "<td>recent weigh-in</td>" };
		for (int i = 0; i < marks.length; i++) {
			ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
			((Spinner) a.findViewById(R.id.sprFormat)).setSelection(i);
			((CheckBox) a.findViewById(R.id.cbEmail)).setChecked(i == 2);
			a.findViewById(R.id.btnOK).performClick();
			waitFor(a::isFinishing);
			String ext = ExportTypeFactory.FORMATS[i].toLowerCase();
			// Exactly one file per extension, so each round finds only its own format's output.
			File[] files = ontrack.listFiles((d, n) -> n.endsWith("." + ext));
			assertEquals(1, files.length);
			String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
			assertTrue(text, text.contains(marks[i]));
			assertTrue(text.contains(EntryTypeFactory.getTypeString(EntryTypeFactory.TYPE_WEIGHT)));
			assertFalse(text.contains("long ago"));
			Intent chooser = shadowOf(a).getNextStartedActivity();
			if (i == 2) {
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals("text/html", send.getType());
				assertEquals(files[0].getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7));
			} else {
				assertNull(chooser);
			}
		}
	}

	@Test
	public void exportKeepsMarkupQuotesAndSeparatorsInsideTheirFields() throws Exception {
		// Holds an ampersand, angle brackets, a comma and quotes, the characters each format has
		// to escape or quote.
		String name = "Tea & <cake>, \"late\"";
		dbh().getCategoryDAO().save(new Category(name, false));
		Entry e = save(EntryTypeFactory.TYPE_WEIGHT, System.currentTimeMillis() - DAY, 70, "said \"no\" <b>");
		// The category id is looked up by name after saving, then the same entry object is saved
		// again with it.
		e.setCategoryId(dbh().getCategoryDAO().getCategoryId(name));
		dbh().getEntryDAO().save(e);
		// A null note, which must not come out as the word null in any format.
		save(EntryTypeFactory.TYPE_PULSE, System.currentTimeMillis(), 60, null);
		// CSV doubles quotes inside a quoted field; XML and HTML turn & < > and the quote into
		// entities.
		String[] marks = { ",\"Tea & <cake>, \"\"late\"\"\",", "<category>Tea &amp; &lt;cake&gt;, &quot;late&quot;</category>",
				"<td>said &quot;no&quot; &lt;b&gt;</td>" };
		for (int i = 0; i < marks.length; i++) {
			ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
			((Spinner) a.findViewById(R.id.sprFormat)).setSelection(i);
			a.findViewById(R.id.btnOK).performClick();
			waitFor(a::isFinishing);
			String ext = "." + ExportTypeFactory.FORMATS[i].toLowerCase();
			File file = ontrack.listFiles((d, n) -> n.endsWith(ext))[0];
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			assertTrue(text, text.contains(marks[i]));
			assertFalse(text, text.contains("null"));
			if (i == 0) {
				// The CSV note must keep its doubled quotes, and the pulse row's null note must
				// appear as an empty quoted field at the end of a line.
				assertTrue(text, text.contains(",\"said \"\"no\"\" <b>\"") && text.contains(",\"\"\n"));
			} else if (i == 1) {
				// parse throws on any unescaped markup, so reaching the next line proves the XML
				// is well-formed.
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file); // well-formed
			}
		}
		// a disk that fills up while the records are written
		ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
		// ExportRecords is an inner class, hence a.new. /dev/full opens but fails every write, so
		// running the task on this thread must leave an IOException in getException; the handler
		// gives it a looper to report on.
		ExportActivity.ExportRecords full = a.new ExportRecords(app, new File("/dev/full"), 0, Long.MAX_VALUE, "HTML");
		full.setHandler(new Handler(Looper.getMainLooper()));
		full.run();
		assertTrue(full.getException() instanceof IOException);
	}

	@Test
	public void exportEndingOnAnEntrysDayHoldsIt() throws Exception {
		// Two days back, with the end date then set to that same calendar day, so the range's end
		// has to cover the whole day and not stop at its start.
		long time = System.currentTimeMillis() - 2 * DAY;
		save(EntryTypeFactory.TYPE_WEIGHT, time, 70, "that day");
		ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
		a.findViewById(R.id.btnEndDate).performClick();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		// The end-date button shows a DatePickerDialog, taken here as the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted, so the chosen date is in place before exporting.
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.btnOK).performClick();
		waitFor(a::isFinishing);
		File[] files = ontrack.listFiles((d, n) -> n.endsWith(".csv"));
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("\"that day\""));
	}

	@Test
	public void exportIntoAnUnwritableFolderShowsTheError() throws Exception {
		save(EntryTypeFactory.TYPE_WEIGHT, System.currentTimeMillis() - DAY, 70, null);
		ExportActivity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
		// Reported removed only after the screen is built, so the check must happen when OK is
		// pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.btnOK).performClick();
		assertEquals(app.getString(R.string.sdcard_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file named ontrack stands where the folder would be created, so the export fails
		// after its progress dialog is up.
		assertTrue(ontrack.createNewFile()); // a file where the export folder should be
		a.findViewById(R.id.btnOK).performClick();
		// Waits until the latest alert is no longer the progress dialog, meaning the error alert
		// has replaced it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(app.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(a.isFinishing());
	}

	@Test
	public void backupThenRestoreGivesTheRowsAndSettingsBack() throws Exception {
		save(EntryTypeFactory.TYPE_WEIGHT, System.currentTimeMillis() - DAY, 70, "note <&> text");
		save(EntryTypeFactory.TYPE_PULSE, System.currentTimeMillis(), 64, null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// One value of each preference type; 1L << 40 = 1,099,511,627,776 needs a long to hold it.
		prefs.edit().putString("s", "kg").putInt("i", 3).putLong("l", 1L << 40).putFloat("f", 1.5f)
				.putBoolean("b", true).commit();
		// The expected settings after restore, taken as a copy before the backup.
		HashMap<String, ?> settings = new HashMap<>(prefs.getAll());
		String rows = dump();

		File file = backup();
		assertEquals(new File(ontrack, "backup.xml"), file);

		// empty the database and the settings, then restore the backup from its default place
		dbh().getEntryDAO().deleteRecords(Long.MAX_VALUE);
		prefs.edit().clear().commit();
		RestoreActivity r = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		r.findViewById(R.id.btnRestore).performClick();
		waitFor(r::isFinishing);
		// Rows, including the note with markup characters, and every setting must come back
		// exactly as they were before the backup.
		assertEquals(app.getString(R.string.restore_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(rows, dump());
		assertEquals(settings, prefs.getAll());
	}

	@Test
	public void restoreRefusesAFileThatIsNotABackupAndKeepsTheData() throws Exception {
		save(EntryTypeFactory.TYPE_WEIGHT, System.currentTimeMillis(), 71, "kept");
		String rows = dump();
		// mkdir must succeed, so nothing is at the folder's place yet and the only backup.xml is
		// the one written below.
		assertTrue(ontrack.mkdir());
		try (FileOutputStream out = new FileOutputStream(new File(ontrack, "backup.xml"))) {
			out.write("not a backup".getBytes());
		}
		RestoreActivity r = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		r.findViewById(R.id.btnRestore).performClick();
		// Waits for the error alert, not for finishing: the screen stays open until the alert is
		// confirmed.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error), shadowOf(error).getTitle());
		assertTrue(error.isShowing());
		assertFalse(r.isFinishing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(r.isFinishing());
		// No success toast and an unchanged dump() together show nothing was overwritten.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(rows, dump());
	}

	@Test
	public void restoreBrowsesForTheBackupWhenNoneIsInItsPlace() throws Exception {
		save(EntryTypeFactory.TYPE_WEIGHT, System.currentTimeMillis(), 71, "kept");
		String rows = dump();
		File folder = new File(Environment.getExternalStorageDirectory(), "Download");
		File saved = new File(folder, "saved.xml");
		// Moving the backup to Download/saved.xml leaves the default place empty, so restore must
		// ask where the file is.
		assertTrue(folder.mkdir() && backup().renameTo(saved));
		dbh().getEntryDAO().deleteRecords(Long.MAX_VALUE);

		RestoreActivity r = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		r.findViewById(R.id.btnRestore).performClick();
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.v40_text_backup_not_found_title), shadowOf(missing).getTitle());
		// On the not-found dialog the negative button is the one that leads to the chooser.
		missing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult top = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(FileChooserActivity.class.getName(), top.intent.getComponent().getClassName());
		// The first chooser level lists storages under the select-storage title.
		assertEquals(app.getString(R.string.v40_text_select_storage), title(Robolectric.buildActivity(FileChooserActivity.class, top.intent).setup().get()));

		// a storage level holding the folder, as the chooser passes it on
		Intent level = new Intent(app, FileChooserActivity.class)
				.putExtra("current_dir", folder.getParent()).putExtra("file_items", new String[] { folder.getPath() });
		// This level is built from a hand-made intent: current_dir is the storage root and
		// file_items names only Download, so the list has one row.
		FileChooserActivity storage = Robolectric.buildActivity(FileChooserActivity.class, level).setup().get();
		clickRow(storage, "Download", R.drawable.v40_folder);
		ShadowActivity.IntentForResult down = shadowOf(storage).getNextStartedActivityForResult();
		FileChooserActivity inFolder = Robolectric.buildActivity(FileChooserActivity.class, down.intent).setup().get();
		assertEquals("Download", title(inFolder));
		clickRow(inFolder, "saved.xml", R.drawable.v40_file);
		// Clicking a file sets RESULT_CODE_CHOSEN on the innermost level; the two receiveResult
		// calls then hand that result up one level at a time.
		assertEquals(FileChooserActivity.RESULT_CODE_CHOSEN, shadowOf(inFolder).getResultCode());

		shadowOf(storage).receiveResult(down.intent, shadowOf(inFolder).getResultCode(), shadowOf(inFolder).getResultIntent());
		// A level finishes once it has received a chosen file from the level below.
		assertTrue(storage.isFinishing());
		shadowOf(r).receiveResult(top.intent, shadowOf(storage).getResultCode(), shadowOf(storage).getResultIntent());
		// Restore reads the chosen file in the background, so the wait is on RestoreActivity
		// finishing.
		waitFor(r::isFinishing);
		assertEquals(rows, dump());
	}

	@Test
	public void chooserShowsAnEmptyFolderAndAbortsThroughEveryLevel() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "empty");
		assertTrue(folder.mkdir());
		Intent level = new Intent(app, FileChooserActivity.class).putExtra("file_items", new String[] { folder.getPath() });
		FileChooserActivity storage = Robolectric.buildActivity(FileChooserActivity.class, level).setup().get();
		clickRow(storage, "empty", R.drawable.v40_folder);
		ShadowActivity.IntentForResult down = shadowOf(storage).getNextStartedActivityForResult();
		FileChooserActivity inFolder = Robolectric.buildActivity(FileChooserActivity.class, down.intent).setup().get();
		assertEquals(View.VISIBLE, inFolder.findViewById(R.id.empty_file_list).getVisibility());
		assertEquals(View.GONE, inFolder.findViewById(R.id.file_list).getVisibility());
		// The top bar icon backs out of a level; the abort code is then passed up by each level in
		// turn.
		inFolder.findViewById(R.id.top_bar_icon).performClick();
		assertEquals(FileChooserActivity.RESULT_CODE_ABORT, shadowOf(inFolder).getResultCode());
		shadowOf(storage).receiveResult(down.intent, FileChooserActivity.RESULT_CODE_ABORT, null);
		assertTrue(storage.isFinishing());
		assertEquals(FileChooserActivity.RESULT_CODE_ABORT, shadowOf(storage).getResultCode());
	}

	@Test
	public void purgeDeletesOnlyTheEntriesBeforeTheChosenDay() {
		// The cut-off is midnight 30 days back; entries are saved 1 ms before it, exactly on it,
		// and now.
		Calendar day = Calendar.getInstance();
		DateUtil.trimTime(day);
		day.add(Calendar.DATE, -30);
		save(EntryTypeFactory.TYPE_PULSE, day.getTimeInMillis() - 1, 60, "before");
		save(EntryTypeFactory.TYPE_PULSE, day.getTimeInMillis(), 61, "on the day");
		save(EntryTypeFactory.TYPE_PULSE, System.currentTimeMillis(), 62, "today");

		PurgeActivity p = Robolectric.buildActivity(PurgeActivity.class).setup().get();
		((DatePicker) p.findViewById(R.id.dpPurgeDate)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DATE));
		p.findViewById(R.id.btnPurge).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_purge), shadowOf(confirm).getTitle());
		// Cancelling the confirmation must leave every row, including the one before the cut-off.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dump().contains("before"));
		p.findViewById(R.id.btnPurge).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(p.isFinishing());
		String rows = dump();
		// Only the row 1 ms before midnight goes; the one exactly at midnight stays, so the chosen
		// day itself is kept.
		assertFalse(rows.contains("before"));
		assertTrue(rows.contains("on the day") && rows.contains("today"));
	}

	private DatabaseHelper dbh() {
		return new DatabaseHelper(app);
	}

	private Entry save(int type, long time, double value, String note) {
		Entry e = new Entry(-1);
		e.setType(type);
		e.setEntryDate(time);
		e.setCategoryId(-1);
		e.setSubTypeId(-1);
		e.setValue(value);
		e.setNote(note);
		dbh().getEntryDAO().save(e);
		return e;
	}

	/** Every row of every table; a null reads as empty, as a restore writes it back. */
	private String dump() {
		StringBuilder sb = new StringBuilder();
		for (String table : DatabaseHelper.TABLES) {
			// Ordered by _id so two dumps of the same rows compare equal, which needs an _id
			// column in every table of DatabaseHelper.TABLES.
			Cursor c = dbh().getReadableDatabase().rawQuery("select * from " + table + " order by _id", null);
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A bar ends every column and a newline every row, so a row (1, a, null) reads
					// 1|a|| and a null matches an empty string.
					sb.append(c.isNull(i) ? "" : c.getString(i)).append('|');
				}
				sb.append('\n');
			}
			c.close();
		}
		return sb.toString();
	}

	private File backup() throws Exception {
		BackupActivity b = Robolectric.buildActivity(BackupActivity.class).setup().get();
		b.findViewById(R.id.btnBackup).performClick();
		// BackupActivity publishes the written path in this static field; setUp clears it, so only
		// this backup ends the wait.
		waitFor(() -> BackupActivity.completed_backup_path != null);
		File file = new File(BackupActivity.completed_backup_path);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The done dialog's message ends with the path; confirming it must finish the screen and
		// clear the field again.
		assertTrue(shadowOf(done).getMessage().toString().endsWith(file.getPath()));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(b.isFinishing());
		assertNull(BackupActivity.completed_backup_path);
		return file;
	}

	private static String title(FileChooserActivity a) {
		return ((TextView) a.findViewById(R.id.top_bar_title)).getText().toString();
	}

	private static void clickRow(FileChooserActivity a, String name, int icon) {
		ListView list = (ListView) a.findViewById(R.id.file_list);
		// Each chooser level in these tests holds exactly one entry.
		assertEquals(1, list.getCount());
		// Builds the row straight from the adapter, so the list does not have to be laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.file_list_item_txt)).getText().toString());
		ImageView img = (ImageView) row.findViewById(R.id.file_list_item_img);
		// getCreatedFromResId names the drawable the icon was loaded from, telling a folder row
		// from a file row.
		assertEquals(icon, shadowOf(img.getDrawable()).getCreatedFromResId());
		// Position 0 and id 0 reach the list's item-click listener as a tap on the first row
		// would.
		list.performItemClick(row, 0, 0);
	}

	/** Background work of the tools reports back on the main looper. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 400 rounds of 25 ms, about ten seconds; the assertion after the loop fails if
		// the condition never held.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}
}
