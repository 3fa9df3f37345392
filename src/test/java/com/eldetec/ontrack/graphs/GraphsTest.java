/*
 * Exercises the graph screens and the tasks that compute their data under Robolectric. Each test
 * seeds entries through add, then either runs a calculate task directly and compares its points as
 * "(x,y)" text, or opens a screen, waits for its background load with awaitGraph and drives its
 * menu with click. For the date-range tasks, x counts days after base, so 36 hours after base is
 * 1.50. The native-graphics tests draw a LineGraph onto a Canvas subclass that records text or
 * circles, so they can check positions and colours. MediaStand takes the media store's authority
 * so that saving a graph writes a real file.
 */
package com.eldetec.ontrack.graphs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.eldetec.android.activity.ProgressActivity;
import com.eldetec.android.graph.Extent;
import com.eldetec.android.graph.LineGraph;
import com.eldetec.android.graph.LineGraphStyleFactory;
import com.eldetec.android.graph.LineGraphData;
import com.eldetec.android.graph.PieChart;
import com.eldetec.android.graph.PieValue;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.graphs.daily.GlucoseDailyGraphActivity;
import com.eldetec.ontrack.graphs.daily.SingleDailyCalculateDataTask;
import com.eldetec.ontrack.graphs.daterange.AbstractCalculateDataTask;
import com.eldetec.ontrack.graphs.daterange.BPCalculateDataTask;
import com.eldetec.ontrack.graphs.daterange.BPGraphActivity;
import com.eldetec.ontrack.graphs.daterange.DailyAveragesGraphActivity;
import com.eldetec.ontrack.graphs.daterange.DailyCalculateDataTask;
import com.eldetec.ontrack.graphs.daterange.ExerciseGraphActivity;
import com.eldetec.ontrack.graphs.daterange.FoodDailyTotalGraphActivity;
import com.eldetec.ontrack.graphs.daterange.GlucoseGraphActivity;
import com.eldetec.ontrack.graphs.daterange.HbA1cGraphActivity;
import com.eldetec.ontrack.graphs.daterange.MedicationGraphActivity;
import com.eldetec.ontrack.graphs.daterange.PulseGraphActivity;
import com.eldetec.ontrack.graphs.daterange.SingleCalculateDataTask;
import com.eldetec.ontrack.graphs.daterange.SubTypesCalculateDataTask;
import com.eldetec.ontrack.graphs.daterange.WeightGraphActivity;
import com.eldetec.ontrack.graphs.pie.GlucoseRangeGraphActivity;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
	/**
	 * Fixed lengths in milliseconds. DAY is always 24 hours, so base plus n times DAY can be an
	 * hour away from local midnight across a clock change.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private Application app;
	/** midnight ten days ago: the start the calculate tasks get */
	private long base;

	/**
	 * trimTime takes the calendar to midnight, and then the calendar goes back ten days. Every
	 * entry time in the task tests is an offset from this base.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Calendar c = Calendar.getInstance();
		DateUtil.trimTime(c);
		c.add(Calendar.DAY_OF_YEAR, -10);
		base = c.getTimeInMillis();
	}

	/**
	 * A new Calendar for each task, so no two tasks share the same Calendar object.
	 */
	private Calendar baseCalendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base);
		return c;
	}

	/**
	 * Each entry is saved through its own helper, which is closed at once, so tasks and screens
	 * that open their own helper read it. A subType of -1 is passed for types used without a sub
	 * type.
	 */
	private void add(int type, long subType, double value, long time) {
		Entry e = new Entry();
		e.setType(type);
		e.setSubTypeId(subType);
		e.setValue(value);
		e.setEntryDate(time);
		DatabaseHelper dbh = new DatabaseHelper(app);
		dbh.getEntryDAO().save(e);
		dbh.close();
	}

	/**
	 * The points of one line are read right after execute. Each point is {x, y}.
	 */
	private static float[][] run(AbstractCalculateDataTask task, int line) {
		task.execute();
		return task.getData()[line].getValues();
	}

	private static void assertPoints(String expected, float[][] values) {
		StringBuilder sb = new StringBuilder();
		for (float[] p : values) sb.append(String.format("(%.2f,%.1f)", p[0], p[1]));
		assertEquals(expected, sb.toString());
	}

	/** lets the graph's AsyncTask finish and its result reach the main thread */
	private static LineGraph awaitGraph(ProgressActivity a) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds. The sleep lets the background work run,
		// and idling the main looper delivers its result, which switches the view.
		for (int i = 0; i < 500 && a.getSwitcherState() != ProgressActivity.VIEW_STATE; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(ProgressActivity.VIEW_STATE, a.getSwitcherState());
		// The switcher's current view must be the graph itself, not the progress view.
		View shown = ((ViewSwitcher) a.findViewById(R.id.v40_graph_viewswitcher)).getCurrentView();
		assertTrue(shown instanceof LineGraph);
		return (LineGraph) shown;
	}

	/**
	 * The top bar button must show v40_menu, and choosing an item must hide it. The looper is then
	 * idled so that work posted by the item runs before the test checks the result.
	 */
	private static void click(Activity a, int menuItem) {
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.v40_menu).getVisibility());
		a.findViewById(R.id.v40_menu).findViewById(menuItem).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.v40_menu).getVisibility());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void menuOpensEveryGraphAndEachDraws() throws Exception {
		// One entry of type 0 from an hour ago, so every screen in the default date range has
		// something to draw.
		add(0, -1, 100, System.currentTimeMillis() - HOUR);
		GraphsActivity menu = Robolectric.buildActivity(GraphsActivity.class).setup().get();
		ListView lv = menu.getListView();
		Class<?>[] expected = { BPGraphActivity.class, GlucoseGraphActivity.class, DailyAveragesGraphActivity.class,
				GlucoseRangeGraphActivity.class, GlucoseDailyGraphActivity.class, HbA1cGraphActivity.class,
				ExerciseGraphActivity.class, MedicationGraphActivity.class, FoodDailyTotalGraphActivity.class,
				PulseGraphActivity.class, WeightGraphActivity.class };
		// The list must hold exactly these eleven graphs, in this order.
		assertEquals(expected.length, lv.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			lv.performItemClick(null, i, i);
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(expected[i].getName(), next.getComponent().getClassName());
			// The screen is built from the started intent, so any extras the menu put there reach
			// it.
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) expected[i], next).setup().get();
			if (a instanceof ProgressActivity) {
				LineGraph g = awaitGraph((ProgressActivity) a);
				// the glucose graphs show the entry of an hour ago
				if (i == 1 || i == 2 || i == 4) assertEquals(100, g.getData()[0].getValues()[0][1], 0.01);
			} else {
				// The one screen here that is not a ProgressActivity shows a PieChart. Slice 2
				// holds the single reading of 100, by the bands traced in
				// pieGivesEachRangeItsShare.
				ViewGroup c = (ViewGroup) a.findViewById(R.id.v40_graph_torta_container);
				assertEquals(1, ((PieChart) c.getChildAt(0)).getValues()[2].getValue(), 0);
			}
		}
	}

	@Test
	public void singleTaskGivesOnePointPerEntryAfterTheStart() {
		// At 36 h the x value is 1.50, and at 78 h it is 3.25. The reading an hour before base
		// falls outside the range, and the type 4 reading appears only in its own type's task.
		add(0, -1, 100, base + 36 * HOUR);
		add(0, -1, 150, base + 78 * HOUR);
		add(0, -1, 300, base - HOUR);
		add(4, -1, 180, base + 36 * HOUR);
		SingleCalculateDataTask t = new SingleCalculateDataTask(app, baseCalendar(), EntryTypeFactory.getInstance(0));
		assertPoints("(1.50,100.0)(3.25,150.0)", run(t, 0));
		// Min and max come from the points in range. The earlier reading of 300 does not raise the
		// max.
		assertEquals(100, t.getMinValue(), 0.01);
		assertEquals(150, t.getMaxValue(), 0.01);
		assertPoints("(1.50,180.0)", run(new SingleCalculateDataTask(app, baseCalendar(), EntryTypeFactory.getInstance(4)), 0));
	}

	@Test
	public void dailyTaskAveragesOrTotalsEachDay() {
		add(0, -1, 100, base + 2 * DAY + HOUR);
		add(0, -1, 140, base + 2 * DAY + 20 * HOUR);
		add(0, -1, 90, base + 5 * DAY + HOUR);
		add(1, -1, 30, base + 2 * DAY + HOUR);
		add(1, -1, 45, base + 2 * DAY + 2 * HOUR);
		add(1, -1, 20, base + 5 * DAY + HOUR);
		DailyCalculateDataTask avg = new DailyCalculateDataTask(app, baseCalendar(), EntryTypeFactory.getInstance(0));
		// Day 2 averages (100+140)/2 = 120, and day 5 has only 90. The max is 120, the average,
		// not the raw 140.
		assertPoints("(2.00,120.0)(5.00,90.0)", run(avg, 0));
		assertEquals(90, avg.getMinValue(), 0.01);
		assertEquals(120, avg.getMaxValue(), 0.01);
		DailyCalculateDataTask total = new DailyCalculateDataTask(app, baseCalendar(), EntryTypeFactory.getInstance(1));
		// In total mode the day's values are summed instead: 30 + 45 = 75 on day 2.
		total.setMode(DailyCalculateDataTask.MODE_TOTAL);
		assertPoints("(2.00,75.0)(5.00,20.0)", run(total, 0));
	}

	@Test
	public void dailyTaskKeepsARangeWithOneDay() {
		// the day that the clocks go forward has 23 hours, and the next day is still a day of its own
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			Calendar spring = Calendar.getInstance();
			// The calendar starts at midnight on the day before the change. trimTime also clears
			// the milliseconds that set leaves.
			spring.set(2026, Calendar.MARCH, 28, 0, 0, 0);
			DateUtil.trimTime(spring);
			// Base plus 34 hours is 11:00 local on day 1, since that day lost an hour. Base plus
			// 58 hours is 11:00 on day 2. The expected 1.00 and 2.00 show that the two stay
			// separate days.
			add(1, -1, 10, spring.getTimeInMillis() + DAY + 10 * HOUR);
			add(1, -1, 20, spring.getTimeInMillis() + 2 * DAY + 10 * HOUR);
			DailyCalculateDataTask total = new DailyCalculateDataTask(app, spring, EntryTypeFactory.getInstance(1));
			total.setMode(DailyCalculateDataTask.MODE_TOTAL);
			assertPoints("(1.00,10.0)(2.00,20.0)", run(total, 0));
		} finally {
			// Passing null restores the zone the JVM started with. It sits in finally so later
			// tests do not run in London time even if an assertion fails.
			TimeZone.setDefault(null);
		}
		// A single day with entries gives one point, 75, and the max must still come out as 75.
		add(1, -1, 30, base + 3 * DAY + HOUR);
		add(1, -1, 45, base + 3 * DAY + 2 * HOUR);
		DailyCalculateDataTask total = new DailyCalculateDataTask(app, baseCalendar(), EntryTypeFactory.getInstance(1));
		total.setMode(DailyCalculateDataTask.MODE_TOTAL);
		assertPoints("(3.00,75.0)", run(total, 0));
		assertEquals(75, total.getMaxValue(), 0.01);
	}

	@Test
	public void bpTaskSplitsSystolicAndDiastolic() {
		add(5, -1, (120 << 16) | 80, base + 36 * HOUR);
		add(5, -1, (135 << 16) | 85, base + 2 * DAY);
		BPCalculateDataTask t = new BPCalculateDataTask(app, baseCalendar());
		assertPoints("(1.50,120.0)(2.00,135.0)", run(t, 0));
		assertPoints("(1.50,80.0)(2.00,85.0)", run(t, 1));
		assertEquals(app.getString(R.string.diastolic_measurement_name), t.getData()[1].getName());
		assertEquals(80, t.getMinValue(), 0);
		assertEquals(135, t.getMaxValue(), 0);
	}

	@Test
	public void subTypesTaskDrawsOneLinePerSubType() {
		DatabaseHelper dbh = new DatabaseHelper(app);
		// The seeded sub types of type 2. The first two are used, so two lines are expected.
		SubType[] kinds = dbh.getSubTypeDAO().getSubTypes(2);
		dbh.close();
		add(2, kinds[0].getId(), 30, base + DAY);
		add(2, kinds[1].getId(), 45, base + 2 * DAY);
		add(2, kinds[0].getId(), 60, base + 3 * DAY);
		SubTypesCalculateDataTask t = new SubTypesCalculateDataTask(app, baseCalendar(), EntryTypeFactory.getInstance(2));
		t.execute();
		LineGraphData[] lines = t.getData();
		// The order of the lines is not checked, so each line is matched to its sub type by name.
		assertEquals(2, lines.length);
		for (LineGraphData l : lines) {
			if (l.getName().equals(kinds[0].getName())) assertPoints("(1.00,30.0)(3.00,60.0)", l.getValues());
			else assertPoints("(2.00,45.0)", l.getValues());
		}
		assertEquals(60, t.getMaxValue(), 0);
	}

	@Test
	public void timeOfDayTaskPlacesEntriesByHour() {
		add(0, -1, 100, base + DAY + 14 * HOUR + 30 * 60000L);
		add(0, -1, 120, base + 3 * DAY + 7 * HOUR);
		// This task takes base as milliseconds. x is the hour of day, so 14:30 gives 14.50 and
		// 07:00 gives 7.00, and the points keep entry order, not x order.
		SingleDailyCalculateDataTask t = new SingleDailyCalculateDataTask(app, base, EntryTypeFactory.getInstance(0));
		t.execute();
		assertPoints("(14.50,100.0)(7.00,120.0)", t.getData()[0].getValues());
	}

	@Test
	public void graphScreenShowsItsLineGraphAndItsMenuWorks() throws Exception {
		long now = System.currentTimeMillis();
		// Both readings fall within the default range of the last thirty days. Only the one from
		// two days ago is in the last week.
		add(4, -1, 180, now - 2 * DAY);
		add(4, -1, 176, now - 20 * DAY);
		Activity a = Robolectric.buildActivity(WeightGraphActivity.class).setup().get();
		LineGraph g = awaitGraph((ProgressActivity) a);
		assertEquals(2, g.getData()[0].getValues().length);
		// last thirty days: a label each six days
		assertEquals(6, g.getHorizontalLabels().length);
		assertEquals(11, g.getVerticalLabels().length);

		// The tools item switches value lines off and saves "lines" as false in the screen's own
		// preferences.
		assertTrue(g.isValueLines());
		click(a, R.id.v40_menu_tools);
		assertTrue(!g.isValueLines());
		assertTrue(!a.getPreferences(0).getBoolean("lines", true));
		click(a, R.id.v40_menu_settings);
		assertTrue(g.isLegendVisible());
		int style = g.getGraphStyle();
		// The about item swaps the style to 1 - style and saves the new value as style_glob in the
		// default preferences, shared by all graphs.
		click(a, R.id.v40_menu_about);
		assertEquals(1 - style, g.getGraphStyle());
		assertEquals(1 - style, PreferenceManager.getDefaultSharedPreferences(app).getInt("style_glob", -1));

		// the filter's choice of last week reloads the graph with one label a day
		click(a, R.id.v40_menu_extra_1);
		// The extra item opens the date-range dialog. Spinner position 1 is the last week, and
		// confirming reloads the graph: eight labels, one a day, and one point left. The choice is
		// saved under "date.range".
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.Spinner) d.findViewById(R.id.sprDateRange)).setSelection(1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		g = awaitGraph((ProgressActivity) a);
		assertEquals(8, g.getHorizontalLabels().length);
		assertEquals(1, g.getData()[0].getValues().length);
		assertEquals(1, a.getPreferences(0).getInt("date.range", -1));

		// a reopened graph keeps its legend
		assertTrue(awaitGraph((ProgressActivity) Robolectric.buildActivity(WeightGraphActivity.class).setup().get()).isLegendVisible());
	}

	/**
	 * The media store of a device as a targetSdk 17 app sees it: it takes the file path of the new
	 * entry (Robolectric's own fake refuses it, as it would for a newer app) and writes the image there.
	 */
	public static class MediaStand extends ContentProvider {
		/**
		 * Returns the table URI with "/1" appended, and registers a stream supplier for that URI.
		 * Opening an output stream on it then writes to the path given in the DATA column. The
		 * lambda cannot throw a checked exception, so an IOException is wrapped.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) {
			final String path = v.getAsString(MediaStore.Images.Media.DATA);
			Uri item = Uri.withAppendedPath(uri, "1");
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
				try {
					return new FileOutputStream(path);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			return item;
		}
		/**
		 * Returning true marks the provider as loaded. The other methods do nothing and return
		 * empty results.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveWritesAPngUnderExternalStorage() throws Exception {
		// Registers MediaStand under the "media" authority, which MediaStore content URIs use, so
		// the screen's insert reaches it.
		Robolectric.setupContentProvider(MediaStand.class, "media");
		add(6, -1, 72, System.currentTimeMillis() - DAY);
		Activity a = Robolectric.buildActivity(PulseGraphActivity.class).setup().get();
		awaitGraph((ProgressActivity) a);
		// The help item saves the graph, and the dialog's message is the graph_saved_to text, a
		// newline, and the file path.
		click(a, R.id.v40_menu_help);
		String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(msg, msg.startsWith(app.getString(R.string.graph_saved_to) + "\n"));
		File png = new File(msg.substring(msg.indexOf('\n') + 1));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ontrack"), png.getParentFile());
		// The file name starts with "graph_", then the screen title, then "_".
		assertTrue(png.getName().startsWith("graph_" + a.getTitle() + "_"));
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(png);
		in.read(head);
		in.close();
		// A PNG file starts with the byte 0x89 followed by "PNG".
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lastDateLabelEndsInsideTheGraph() {
		LineGraph g = new LineGraph(app);
		// A fixed extent of 0 to 30 across and 0 to 10 up. layout gives the view a 320 by 200 size
		// without a parent.
		g.setData(new LineGraphData[] { new LineGraphData("x", new float[][] { { 1, 1 } }) }, new Extent(0, 0, 30, 10));
		g.setHorizontalLabels(new String[] { "18 Nov", "24 Nov", "30 Nov", "06 Dec", "12 Dec", "18 Dec" });
		g.layout(0, 0, 320, 200);
		final float[] end = { -1 };
		g.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint p) {
				if (text.equals("18 Dec")) {
					Rect r = new Rect();
					p.getTextBounds(text, 0, text.length(), r);
					// The bounds are measured from the draw origin. When the text is centred, x is
					// the middle of the text, so half the width is taken off first. An end between
					// 300 and 320 means the label reaches the right side without being cut off.
					end[0] = x + r.right - (p.getTextAlign() == Paint.Align.CENTER ? p.measureText(text) / 2 : 0);
				}
				super.drawText(text, x, y, p);
			}
		});
		assertTrue(end[0] + " > 320", end[0] > 300 && end[0] <= 320);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graphFitsNegativeValuesAndDrawsOnePointUnderOneLabel() {
		LineGraph g = new LineGraph(app);
		g.layout(0, 0, 320, 200);
		// With no Extent given, setData fits the data. Entry 2 is the first circle of the second
		// point, (-5, -3), and it sits at (320, 0), so the extent ends at the largest x and y.
		g.setData(new LineGraphData[] { new LineGraphData("x", new float[][] { { -10, -8 }, { -5, -3 } }) });
		assertArrayEquals(new float[] { 320, 0 }, dots(g).get(2), 0.01f); // the highest point at the top right
		g.setData(new LineGraphData[] { new LineGraphData("x", new float[][] { { 1, 1 } }) });
		g.setHorizontalLabels(new String[] { "18 Dec" });
		// A single point under a single label must still be drawn within the 320 by 200 area.
		float[] dot = dots(g).get(0);
		assertTrue(dot[0] + "," + dot[1], dot[0] >= 0 && dot[0] <= 320 && dot[1] >= 0 && dot[1] <= 200);
	}

	/** The centres of the circles that a drawing of g makes, two for each point. */
	private static List<float[]> dots(LineGraph g) {
		// The Canvas subclass records each circle's centre and draws nothing.
		final List<float[]> dots = new ArrayList<>();
		g.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float radius, Paint p) {
				dots.add(new float[] { x, y });
			}
		});
		return dots;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void legendIsReadableAndInsideTheGraphInTheLightStyle() {
		LineGraph g = new LineGraph(app);
		g.setData(new LineGraphData[] { new LineGraphData("SYS", new float[][] { { 1, 1 } }),
				new LineGraphData("DIA", new float[][] { { 1, 2 } }) }, new Extent(0, 0, 30, 10));
		g.setGraphStyle(LineGraphStyleFactory.LIGHT_STYLE);
		g.setLegendVisible(true);
		g.layout(0, 0, 320, 200);
		final int[] color = { 0 };
		final float[] end = { -1 };
		// This override records the colour and right end of "SYS" and skips the super call, so no
		// text is drawn. Adding measureText to x assumes left-aligned text.
		g.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint p) {
				if (text.equals("SYS")) {
					color[0] = p.getColor();
					end[0] = x + p.measureText(text);
				}
			}
		});
		assertEquals(app.getResources().getColor(R.color.graph_light_label_color), color[0]);
		// Ending at 315 or less keeps the legend at least 5 px inside the right edge.
		assertTrue(end[0] + " > 315", end[0] > 0 && end[0] <= 315); // the legend keeps a margin
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bottomLabelKeepsTheLabelColourOverTheGoalBand() {
		LineGraph g = new LineGraph(app);
		g.setData(new LineGraphData[] { new LineGraphData("x", new float[][] { { 1, 1 } }) }, new Extent(0, 0, 30, 10));
		g.setVerticalLabels(new String[] { "0", "5", "10" });
		// A goal band from 2 to 8. The label "0" at the bottom lies outside it and must keep the
		// dark label colour.
		g.setLowHighRange(2, 8);
		g.layout(0, 0, 320, 200);
		final int[] color = { 0 };
		g.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint p) {
				if (text.equals("0")) color[0] = p.getColor();
			}
		});
		assertEquals(app.getResources().getColor(R.color.graph_dark_label_color), color[0]);
	}

	@Test
	public void pieGivesEachRangeItsShare() {
		long now = System.currentTimeMillis();
		// default bands in mg/dL: 36, 72, 144 and 216
		for (double v : new double[] { 30, 50, 100, 110, 180, 300 }) add(0, -1, v, now - 2 * DAY);
		// The reading from 100 days ago is outside the default range. Otherwise slice 2 would be
		// 3.
		add(0, -1, 100, now - 100 * DAY);
		Activity a = Robolectric.buildActivity(GlucoseRangeGraphActivity.class).setup().get();
		PieChart chart = (PieChart) ((ViewGroup) a.findViewById(R.id.v40_graph_torta_container)).getChildAt(0);
		double[] shares = new double[5];
		PieValue[] values = chart.getValues();
		for (int i = 0; i < 5; i++) shares[i] = values[i].getValue();
		assertEquals("[1.0, 1.0, 2.0, 1.0, 1.0]", Arrays.toString(shares));
		assertEquals(app.getResources().getColor(R.color.pie_green), values[2].getColor());

		// today only: no reading, so no slices
		click(a, R.id.v40_menu_tools);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.Spinner) d.findViewById(R.id.sprDateRange)).setSelection(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(chart.getValues());
	}
}
