/*
 * Drives the report screens under Robolectric against the app's own database: each test stores
 * entries through add, builds one report activity, and reads its list back as a "name=value|"
 * string through rows. The menu, the average, glucose, food and medication reports are checked for
 * their numbers, for goal highlighting, and for a date-range filter that is kept between visits.
 * The log book tests run its background work inline through openLogBook and runLogBook. They then
 * read the written HTML file, the WebView that shows it, the e-mail intent, and the dialog shown
 * when storage is missing.
 */
package com.eldetec.ontrack.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.WebViewActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.reports.logbook.LogBookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * Entry times are set as now minus these millisecond offsets so that each entry falls inside
	 * or outside a chosen report range.
	 */
	private static final long MINUTE = 60000L, DAY = 86400000L;
	private Context ctx;
	private Category[] cats;
	/**
	 * Read once per test instance, so every entry in a test is placed against the same reference
	 * time.
	 */
	private long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		// Tests index cats[1] and cats[2], so the database that DatabaseHelper creates must
		// already hold at least three categories.
		cats = dbh.getCategoryDAO().getCategories();
		dbh.close();
	}

	private void add(int type, long category, long subType, double value, long time) {
		Entry e = new Entry();
		e.setType(type);
		e.setCategoryId(category);
		e.setSubTypeId(subType);
		e.setValue(value);
		e.setEntryDate(time);
		// Each save opens and closes its own helper, so the entry is stored before the activity
		// under test opens the database.
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		dbh.getEntryDAO().save(e);
		dbh.close();
	}

	/** name and value of each report row, "name=value|..." */
	private static String rows(Activity a) {
		// Each adapter item is read as a map with "name" and "value" keys; every row ends in '|',
		// so an empty list gives "".
		ListAdapter ad = ((ListView) a.findViewById(R.id.list_items)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) ad.getItem(i);
			sb.append(row.get("name")).append('=').append(row.get("value")).append('|');
		}
		return sb.toString();
	}

	@Test
	public void menuOpensEachReport() {
		ReportsActivity a = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		ListView lv = a.getListView();
		Class<?>[] expected = { LogBookActivity.class, AverageStatisticsActivity.class, GlucoseByCategoryActivity.class,
				FoodByCategoryActivity.class, MedicationBySubTypeActivity.class };
		assertEquals(expected.length, lv.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			// getNextStartedActivity takes the next intent off the queue, so each pass checks only
			// the activity started by this click.
			lv.performItemClick(null, i, i);
			assertEquals(expected[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void averageStatisticsOfGlucose() {
		add(0, cats[1].getId(), -1, 100, now - MINUTE);
		add(0, cats[1].getId(), -1, 140, now - MINUTE);
		// The entry from ten days ago falls outside today and the week but inside the month and
		// three months: (100 + 140) / 2 = 120 and (100 + 140 + 180) / 3 = 140.
		add(0, cats[1].getId(), -1, 180, now - 10 * DAY);
		Activity a = Robolectric.buildActivity(AverageStatisticsActivity.class).setup().get();
		// (46.7 + 140) / 28.7 = 6.5
		assertEquals("Today's average=120|Week average=120|Month average=140|Three-month average=140|Estimated HbA1c=6.5%|", rows(a));
		// The filter button is hidden on this report, unlike the by-category reports.
		assertEquals(View.GONE, a.findViewById(R.id.top_bar_filter_btn).getVisibility());
	}

	@Test
	public void averageStatisticsWithoutData() {
		Activity a = Robolectric.buildActivity(AverageStatisticsActivity.class).setup().get();
		// With no entries every average is 0, and the same HbA1c formula gives 46.7 / 28.7 =
		// 1.627, shown as 1.6%.
		assertEquals("Today's average=0|Week average=0|Month average=0|Three-month average=0|Estimated HbA1c=1.6%|", rows(a));
	}

	@Test
	public void glucoseByCategoryHighlightsValuesOutsideTheGoal() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.highlight_goal_preference_key), true)
				.putLong(ctx.getString(R.string.goal_minimum_preference_key), 4000)   // 72 mg/dL
				.putLong(ctx.getString(R.string.goal_maximum_preference_key), 8000)   // 144 mg/dL
				.commit();
		add(0, cats[1].getId(), -1, 90, now - MINUTE);
		// Both entries fall in the default range, so cats[1] averages (90 + 110) / 2 = 100.
		add(0, cats[1].getId(), -1, 110, now - 2 * DAY);
		add(0, cats[2].getId(), -1, 200, now - MINUTE);
		Activity a = Robolectric.buildActivity(GlucoseByCategoryActivity.class).setup().get();
		assertEquals(cats[1].getName() + "=100|" + cats[2].getName() + "=200|", rows(a));
		ListView lv = (ListView) a.findViewById(R.id.list_items);
		int[] colors = new int[2];
		for (int i = 0; i < 2; i++) {
			colors[i] = ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.item_value)).getCurrentTextColor();
		}
		// 100 lies between the 72 and 144 goal bounds and keeps the normal row color; 200 is above
		// the maximum and gets the highlight color.
		assertEquals(ctx.getResources().getColor(R.color.text_row_color), colors[0]);
		assertEquals(ctx.getResources().getColor(R.color.highlight_color), colors[1]);
	}

	@Test
	public void filterDialogNarrowsTheDateRange() {
		add(1, cats[1].getId(), -1, 40, now - MINUTE);
		add(1, cats[1].getId(), -1, 60, now - DAY); // yesterday, not today
		// The three-day-old entry still falls in the default range; cats[1] averages 40 and 60 to
		// 50.0, and food values are shown with one decimal.
		add(1, cats[2].getId(), -1, 30, now - 3 * DAY);
		Activity a = Robolectric.buildActivity(FoodByCategoryActivity.class).setup().get();
		assertEquals(cats[1].getName() + "=50.0|" + cats[2].getName() + "=30.0|", rows(a));

		a.findViewById(R.id.top_bar_filter_btn).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) d.findViewById(R.id.sprDateRange);
		// The default range sits at position 2; position 0 is the range whose title ends with the
		// "today" string, which leaves only the 40 entry.
		assertEquals(2, spinner.getSelectedItemPosition());
		spinner.setSelection(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the refresh posted after OK run before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cats[1].getName() + "=40.0|", rows(a));
		assertTrue(a.getTitle().toString().endsWith(ctx.getString(R.string.today)));

		// the range is kept for the next visit
		Activity again = Robolectric.buildActivity(FoodByCategoryActivity.class).setup().get();
		assertEquals(cats[1].getName() + "=40.0|", rows(again));
	}

	@Test
	public void medicationBySubTypeAndEmptyRange() {
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SubType[] insulin = dbh.getSubTypeDAO().getSubTypes(3);
		dbh.close();
		add(3, cats[1].getId(), insulin[0].getId(), 4, now - MINUTE);
		// insulin[0] entries from two categories are pooled under one row: (4 + 8) / 2 = 6.0.
		add(3, cats[2].getId(), insulin[0].getId(), 8, now - DAY);
		add(3, cats[1].getId(), insulin[1].getId(), 10, now - MINUTE);
		Activity a = Robolectric.buildActivity(MedicationBySubTypeActivity.class).setup().get();
		assertEquals(insulin[0].getName() + "=6.0|" + insulin[1].getName() + "=10.0|", rows(a));

		// glucose entries only: nothing in this report
		assertEquals("", rows(Robolectric.buildActivity(GlucoseByCategoryActivity.class).setup().get()));
	}

	private static LogBookActivity openLogBook() {
		// Running each AsyncTask on the calling thread means the file is written before the OK
		// click returns; marking storage as mounted lets the log book write at all.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(LogBookActivity.class).setup().get();
	}

	/**
	 * Index 0 of sprAction views the log book and index 1 e-mails it, as the tests below use them.
	 */
	private static Activity runLogBook(LogBookActivity a, int action) {
		((Spinner) a.findViewById(R.id.sprAction)).setSelection(action);
		a.findViewById(R.id.btnOK).performClick();
		// Idling the main looper runs the results that the task posts back, such as finishing and
		// starting the next activity.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void logBookIsWrittenAndShownInTheWebView() throws Exception {
		add(0, cats[1].getId(), -1, 123, now - MINUTE);
		// The HTML shows the type 0 value as 123 with no decimals and this type 6 value as 70.0.
		add(6, cats[2].getId(), -1, 70, now - DAY);
		Activity a = runLogBook(openLogBook(), 0);
		assertTrue(a.isFinishing());
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), view.getComponent().getClassName());
		String url = view.getStringExtra("url");
		File file = new File(Uri.parse(url).getPath());
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(html.contains("<td align='right'>123</td>"));
		assertTrue(html.contains("$.plot($('#placeholder0')"));
		assertTrue(html.contains("<td align='right'>70.0</td>"));
		assertTrue(html.endsWith("</html>\n"));
		// The chart scripts are copied into a js folder beside the HTML file, and each one must be
		// non-empty.
		for (String js : new String[] { "jquery.tools.min.js", "excanvas.min.js", "jquery.flot.min.js", "jquery.flot.time.js" }) {
			assertTrue(js, new File(file.getParentFile(), "js/" + js).length() > 0);
		}

		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, view).setup().get();
		WebView web = (WebView) w.findViewById(R.id.v40_log_graph_webview);
		// The WebView loads exactly the file URL from the intent, with JavaScript on for the
		// $.plot chart.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void logBookEndingOnAnEntrysDayHoldsIt() throws Exception {
		add(0, cats[1].getId(), -1, 123, now - 2 * DAY);
		LogBookActivity a = openLogBook();
		a.findViewById(R.id.btnEndDate).performClick();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now - 2 * DAY);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The end date is set to the entry's own day, and the entry sits at a time within that
		// day, so it only shows up if the range runs to that day's end.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Uri url = Uri.parse(shadowOf(runLogBook(a, 0)).getNextStartedActivity().getStringExtra("url"));
		assertTrue(new String(Files.readAllBytes(new File(url.getPath()).toPath()), "UTF-8").contains("<td align='right'>123</td>"));
	}

	@Test
	public void logBookByEmail() {
		// No entries are stored, yet e-mailing still produces a logbook_ file to attach.
		Activity a = runLogBook(openLogBook(), 1);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).getName().startsWith("logbook_"));
	}

	@Test
	public void logBookNeedsExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Built without openLogBook and with storage removed, so OK starts nothing, the activity
		// stays open, and a dialog is shown instead.
		LogBookActivity a = Robolectric.buildActivity(LogBookActivity.class).setup().get();
		a.findViewById(R.id.btnOK).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
