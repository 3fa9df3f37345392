/*
 * Robolectric tests that drive the entry screens the way a user would: the add screen and its
 * cards, the multiple-add screen, the edit screen, the history list with its date ranges and
 * filter, row highlighting, reminders and the notification they raise. The private helpers write
 * and read entries straight through DatabaseHelper, so the assertions check stored rows as well as
 * what the views show. Many steps click a widget and then idle the main looper, because spinner
 * selection callbacks and dialog button handlers are posted and would not otherwise have run
 * before the next assertion. A screen started by another is built from the intent the starter
 * recorded, and its result is handed back with receiveResult in place of Android's own round trip.
 */
package com.eldetec.ontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldetec.android.adapter.CheckBoxAdapter;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.GlucoseType;
import com.eldetec.ontrack.util.AddEntryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
	/**
	 * Application context, set before each test; every helper opens its own DatabaseHelper on it.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Milliseconds in 24 hours, used to place entries a whole number of days before a fixed time.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Builds an entry from the arguments, stores it the way the screens would, and returns
	 * e.getId() read after the save, which the tests then use as the new row's id.
	 */
	private long save(int type, long category, double value, String note, long time) {
		Entry e = new Entry();
		e.setType(type);
		e.setCategoryId(category);
		e.setValue(value);
		e.setNote(note);
		e.setEntryDate(time);
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		try {
			// The subtype must be read while the helper is open, so the entry gets the default
			// subtype inside the try block before it is saved.
			e.setSubTypeId(dbh.getSubTypeDAO().getDefaultSubTypeId());
			dbh.getEntryDAO().save(e);
		} finally {
			// Closing in finally means a save that throws still releases the helper.
			dbh.close();
		}
		// The id comes from the entry object, so it is still available after the helper is closed.
		return e.getId();
	}

	/**
	 * Returns the stored categories; the tests use indexes 0 and 1 as two different categories, so
	 * at least two must exist.
	 */
	private Category[] categories() {
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		try {
			return dbh.getCategoryDAO().getCategories();
		} finally {
			dbh.close();
		}
	}

	/**
	 * Loads one entry by id; after a delete this gives null, which historyEditsAndDeletesAnEntry
	 * asserts.
	 */
	private Entry entry(long id) {
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		try {
			return dbh.getEntryDAO().getEntry(id);
		} finally {
			dbh.close();
		}
	}

	/** selects the entry type in a type spinner and lets the selection callback run */
	private static void selectType(Spinner spr, int type) {
		// Visits every position and selects the one whose EntryType has the wanted code; if no
		// position matches, the selection stays as it was.
		for (int i = 0; i < spr.getCount(); i++) {
			if (((EntryType) spr.getItemAtPosition(i)).getType() == type) {
				spr.setSelection(i);
			}
		}
		// Spinner selection is reported through a posted callback, so the looper must run before
		// the card changes its fields or shows a dialog.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses a BUTTON_* of the newest dialog; it throws ClassCastException if that dialog is not
	 * an AlertDialog.
	 */
	private static void click(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** the history rows as "value|value|..." */
	private static String rows(EditListActivity list) {
		// Builds each row with no recycled view and reads its value text; rows 101 and 102 give
		// "101|102|", and an empty list gives "".
		StickyListHeadersListView lv = (StickyListHeadersListView) list.findViewById(R.id.lstEntries);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv.getWrappedList());
			sb.append(((TextView) row.findViewById(R.id.grid_value_view)).getText()).append('|');
		}
		return sb.toString();
	}

	/** the save button looks active (alpha 255) only when every value field found by the index walk holds text */
	private static boolean saveActive(Activity a) {
		// White label text is what these tests take as the active save state.
		return ((TextView) a.findViewById(R.id.top_bar_save_tx)).getCurrentTextColor() == Color.WHITE;
	}

	/**
	 * The root is a single card, or the window's decor view when the id is unique on the screen.
	 */
	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/**
	 * Two cards saved at once: the result carries their ids in card order, and each stored row
	 * keeps its own type, values and note.
	 */
	@Test
	public void addScreenSavesEachCardAndReturnsItsIds() {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		LinearLayout cards = (LinearLayout) a.findViewById(R.id.entriesLayout);
		View first = cards.getChildAt(0);
		// A new card has no value yet, so save starts inactive.
		assertFalse(saveActive(a));
		selectType((Spinner) first.findViewById(R.id.sprType), 5);
		// Type 5 shows the second value row that the card fills next.
		assertEquals(View.VISIBLE, first.findViewById(R.id.row_values_second).getVisibility());
		type(first, R.id.edtValue, "120");
		type(first, R.id.edtValue2, "80");
		type(first, R.id.edtNote, "after walk");

		a.findViewById(R.id.v40_add_add_another_btn).performClick();
		assertEquals(2, cards.getChildCount());
		View second = cards.getChildAt(1);
		selectType((Spinner) second.findViewById(R.id.sprType), 0);
		// The new empty card turns save inactive again, even though the first card is complete.
		assertFalse(saveActive(a));
		type(second, R.id.edtValue, "98");
		assertTrue(saveActive(a));

		// On this screen the top bar's menu button saves.
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		long[] ids = shadowOf(a).getResultIntent().getLongArrayExtra(AddEntryActivity.EXTRA_ENTRY_IDENTIFIERS);
		assertEquals(2, ids.length);
		Entry bp = entry(ids[0]);
		assertEquals(5, bp.getType());
		// Type 5 formats its two stored values joined by a slash.
		assertEquals("120/80", bp.getFormattedValue(new com.eldetec.ontrack.types.EntryContext(ctx)));
		assertEquals("after walk", bp.getNote());
		Entry glucose = entry(ids[1]);
		assertEquals(0, glucose.getType());
		assertEquals(98, glucose.getValue(), 0.001);
	}

	@Test
	public void bloodPressureNoticeShowsOnlyOnTheFirstChoice() {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		LinearLayout cards = (LinearLayout) a.findViewById(R.id.entriesLayout);
		selectType((Spinner) cards.getChildAt(0).findViewById(R.id.sprType), 5);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(ctx.getString(R.string.bp_notice_title), shadowOf(notice).getTitle());
		click(DialogInterface.BUTTON_POSITIVE);

		a.findViewById(R.id.v40_add_add_another_btn).performClick();
		selectType((Spinner) cards.getChildAt(1).findViewById(R.id.sprType), 5);
		// The latest dialog is still the dismissed notice, so no other dialog was created.
		assertSame(notice, ShadowDialog.getLatestDialog());
		assertFalse(notice.isShowing());
	}

	@Test
	public void badValueIsMarkedAndNothingIsSaved() {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		View card = ((LinearLayout) a.findViewById(R.id.entriesLayout)).getChildAt(0);
		selectType((Spinner) card.findViewById(R.id.sprType), 0);
		type(card, R.id.edtValue, "");
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		EditText value = (EditText) card.findViewById(R.id.edtValue);
		// An empty value changes the value field's hint to the error color.
		assertEquals(ctx.getResources().getColor(R.color.error_hint_color), value.getCurrentHintTextColor());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.error_required_value), shadowOf(d).getMessage().toString());
		assertFalse(a.isFinishing());

		// blood pressure: a missing diastolic value marks the second field only
		selectType((Spinner) card.findViewById(R.id.sprType), 5);
		type(card, R.id.edtValue, "120");
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		// With 120 filled in, only the second field is marked, and the first field's hint goes
		// back to its normal color.
		assertEquals(Color.parseColor("#DF5B2F"), ((EditText) card.findViewById(R.id.edtValue2)).getCurrentHintTextColor());
		assertEquals(Color.parseColor("#B6B6B6"), value.getCurrentHintTextColor());
		assertFalse(a.isFinishing());

		// a value that only starts with a number is refused
		selectType((Spinner) card.findViewById(R.id.sprType), 0);
		type(card, R.id.edtValue, "12ab");
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals(ctx.getString(R.string.error_not_numeric_value), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		// None of the three attempts may have stored anything.
		assertTrue(dbh.getEntryDAO().isEmpty());
		dbh.close();
	}

	@Test
	public void addButtonFollowsTheSettingAndSeveralTypesAreSavedTogether() {
		EditListActivity list = Robolectric.buildActivity(EditListActivity.class).setup().get();
		AddEntryHelper.setAddPreferenceType(ctx, AddEntryHelper.PREFERENCE_QUICK_ADD);
		list.findViewById(R.id.btnAdd).performClick();
		assertEquals(AddEntryActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// "add": btnAdd shows the managed dialog 500 (ManagedDialogShadow creates it before onPrepareDialog)
		AddEntryHelper.setAddPreferenceType(ctx, AddEntryHelper.PREFERENCE_ADD);
		list.findViewById(R.id.btnAdd).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The checkbox list is looked up in the dialog by id 9999, and its adapter's rows are
		// clicked to tick glucose and blood pressure.
		ListView lv = (ListView) d.findViewById(9999);
		CheckBoxAdapter<?> types = (CheckBoxAdapter<?>) lv.getAdapter();
		for (int i = 0; i < types.getCount(); i++) {
			String name = types.getItem(i).toString();
			if (name.equals(ctx.getString(R.string.glucose)) || name.equals(ctx.getString(R.string.bp))) {
				// Clicking a freshly made row view is what the test relies on to tick that type in
				// the adapter.
				types.getView(i, null, lv).performClick();
			}
		}
		click(DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AddMultipleActivity.class.getName(), started.getComponent().getClassName());

		AddMultipleActivity m = Robolectric.buildActivity(AddMultipleActivity.class, started).setup().get();
		type(m.getWindow().getDecorView(), R.id.edtGlucoseValue, "110");
		View bp = m.findViewById(R.id.edtBPValue);
		((EditText) bp).setText("130");
		// The second value field is taken from the grandparent of the first one, so it belongs to
		// the same blood pressure row.
		type((View) bp.getParent().getParent(), R.id.edtValue2, "85");
		// add another type through the dialog of the add-another button (600)
		m.findViewById(R.id.v40_add_add_another_btn).performClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		lv = (ListView) d.findViewById(9999);
		types = (CheckBoxAdapter<?>) lv.getAdapter();
		for (int i = 0; i < types.getCount(); i++) {
			if (types.getItem(i).toString().equals(ctx.getString(R.string.weight))) {
				types.getView(i, null, lv).performClick();
			}
		}
		click(DialogInterface.BUTTON_POSITIVE);
		// The weight field added through the dialog is empty, so save is inactive until it is
		// filled.
		assertFalse(saveActive(m));
		type(m.getWindow().getDecorView(), R.id.edtWeightValue, "70");
		assertTrue(saveActive(m));
		type(m.getWindow().getDecorView(), R.id.edtNote, "lunch");
		// The note is typed once; the test checks it only on the weight entry, ids[2].
		m.findViewById(R.id.v40_add_save_btn).performClick();

		assertTrue(m.isFinishing());
		Intent result = shadowOf(m).getResultIntent();
		long[] ids = result.getLongArrayExtra(AddMultipleActivity.EXTRA_ENTRY_IDENTIFIERS);
		assertEquals(3, ids.length);
		EntryContext ec = new EntryContext(ctx);
		assertEquals("110", entry(ids[0]).getFormattedValue(ec));
		assertEquals("130/85", entry(ids[1]).getFormattedValue(ec));
		// The weight entry is expected to be stored as type 4.
		assertEquals(4, entry(ids[2]).getType());
		assertEquals("lunch", entry(ids[2]).getNote());
		// the history list takes the new entries
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, result);
		assertEquals(3, ((StickyListHeadersListView) list.findViewById(R.id.lstEntries)).getAdapter().getCount());
	}

	@Test
	public void historyEditsAndDeletesAnEntry() {
		long id = save(0, categories()[0].getId(), 100, null, System.currentTimeMillis());
		EditListActivity list = Robolectric.buildActivity(EditListActivity.class).setup().get();
		ListView rows = ((StickyListHeadersListView) list.findViewById(R.id.lstEntries)).getWrappedList();
		// Clicks position 0 with no view and passes the row's own id, which the list uses to open
		// the edit screen.
		rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(EditEntryActivity.class.getName(), edit.getComponent().getClassName());

		EditEntryActivity e = Robolectric.buildActivity(EditEntryActivity.class, edit).setup().get();
		assertEquals("100", ((EditText) e.findViewById(R.id.edtValue)).getText().toString());
		// The reminder row is hidden when an existing entry is edited, and shown in add mode, as
		// checked below.
		assertEquals(View.GONE, e.findViewById(R.id.trowReminder).getVisibility());
		type(e.getWindow().getDecorView(), R.id.edtValue, "140");
		e.findViewById(R.id.top_bar_menu_btn).performClick();
		assertTrue(e.isFinishing());
		assertEquals(140, entry(id).getValue(), 0.001);
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		// After the result comes back, the list shows the edited value.
		assertEquals("140|", rows(list));

		e = Robolectric.buildActivity(EditEntryActivity.class, edit).setup().get();
		e.findViewById(R.id.btnDelete).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertNull(entry(id));
		// A delete sends EXTRA_INFO_DELETED set to true, and the list drops the row when it
		// receives it.
		assertTrue(shadowOf(e).getResultIntent().getBooleanExtra(EditEntryActivity.EXTRA_INFO_DELETED, false));
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertEquals("", rows(list));
		// the deleted entry opened again: the screen closes instead of binding nothing
		assertTrue(Robolectric.buildActivity(EditEntryActivity.class, edit).setup().get().isFinishing());

		// two errors in a row: the dialog shows the second one's message
		e = Robolectric.buildActivity(EditEntryActivity.class).setup().get();
		e.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals(ctx.getString(R.string.error_required_value), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		type(e.getWindow().getDecorView(), R.id.edtValue, "abc");
		e.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals(ctx.getString(R.string.error_not_numeric_value), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// add mode shows the reminder row, whose button opens the reminder list
		e = Robolectric.buildActivity(EditEntryActivity.class).setup().get();
		assertEquals(View.VISIBLE, e.findViewById(R.id.trowReminder).getVisibility());
		e.findViewById(R.id.btnAddReminder).performClick();
		assertEquals(ReminderListActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyListsTheRangeUnderDateHeadersAndTheFilterHidesACategory() {
		Category[] cats = categories();
		// 01:00 today, so the first two entries share a day whenever the test runs
		Calendar today = Calendar.getInstance();
		com.eldetec.util.DateUtil.trimTime(today);
		// Now is 01:00 today, so 101 at 00:59 and 102 at 00:58 share a day, 103 is two days back
		// and 104 is ten days back.
		long now = today.getTimeInMillis() + 3600000L;
		save(0, cats[0].getId(), 101, null, now - 60000);
		save(0, cats[1].getId(), 102, null, now - 120000);
		save(0, cats[0].getId(), 103, null, now - 2 * DAY);
		save(0, cats[0].getId(), 104, null, now - 10 * DAY);
		EditListActivity list = Robolectric.buildActivity(EditListActivity.class).setup().get();
		StickyListHeadersListView lv = (StickyListHeadersListView) list.findViewById(R.id.lstEntries);
		// The default range holds the three newest entries but not the one ten days back.
		assertEquals("101|102|103|", rows(list));
		assertEquals(lv.getAdapter().getHeaderId(0), lv.getAdapter().getHeaderId(1));
		assertFalse(lv.getAdapter().getHeaderId(1) == lv.getAdapter().getHeaderId(2));
		TextView header = (TextView) lv.getAdapter().getHeaderView(2, null, lv.getWrappedList());
		assertFalse(header.getText().toString().isEmpty());
		// The range already ends today, so next is disabled.
		assertFalse(list.findViewById(R.id.btnNext).isEnabled());
		list.findViewById(R.id.btnDatePicker).performClick();
		Calendar day = Calendar.getInstance();
		// Picking a date nine days back shows only 104; each next or previous step then moves one
		// range, giving 103, then the first three again, then 104.
		day.setTimeInMillis(now - 9 * DAY);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("104|", rows(list));
		list.findViewById(R.id.btnNext).performClick();
		assertEquals("103|", rows(list));
		list.findViewById(R.id.btnNext).performClick();
		assertEquals("101|102|103|", rows(list));
		list.findViewById(R.id.btnPrevious).performClick();
		assertEquals("104|", rows(list));
		// Returns to the newest range before the filter is changed.
		list.findViewById(R.id.btnNext).performClick();

		list.findViewById(R.id.top_bar_filter_btn).performClick();
		Intent filter = shadowOf(list).getNextStartedActivity();
		assertEquals(EditListFilterActivity.class.getName(), filter.getComponent().getClassName());
		EditListFilterActivity f = Robolectric.buildActivity(EditListFilterActivity.class, filter).setup().get();
		((CheckBoxPreference) f.findPreference(ctx.getString(R.string.home_view_category_key_prefix) + cats[1].getId())).setChecked(false);
		shadowOf(list).receiveResult(filter, Activity.RESULT_CANCELED, null);
		assertEquals("101|103|", rows(list));
		// daily range: stored value "2"
		((ListPreference) f.findPreference(ctx.getString(R.string.home_view_date_range_key))).setValue("2");
		shadowOf(list).receiveResult(filter, Activity.RESULT_CANCELED, null);
		// 102 stays hidden by the category filter and 103 falls outside a single day, so only 101
		// is left.
		assertEquals("101|", rows(list));
	}

	@Test
	public void goalAndNoteHighlightingMarkRows() {
		EntryContext ec = new EntryContext(ctx);
		GlucoseType glucose = new GlucoseType();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.highlight_goal_preference_key), true)
				.putBoolean(ctx.getString(R.string.highlight_notes_preference_key), true)
				.putLong(ctx.getString(R.string.goal_minimum_preference_key), glucose.toStoredValue(ec, 70))
				.putLong(ctx.getString(R.string.goal_maximum_preference_key), glucose.toStoredValue(ec, 180))
				.commit();
		long now = System.currentTimeMillis();
		// 250 lies above the goal maximum of 180, and this is the newer entry, so it is row 0.
		save(0, categories()[0].getId(), 250, "after cake", now - 60000);
		// A note of a single space is expected to count as no note, so the note icon stays hidden.
		save(0, categories()[0].getId(), 120, " ", now - 120000);
		EditListActivity list = Robolectric.buildActivity(EditListActivity.class).setup().get();
		StickyListHeadersListView lv = (StickyListHeadersListView) list.findViewById(R.id.lstEntries);
		View high = lv.getAdapter().getView(0, null, lv.getWrappedList());
		View normal = lv.getAdapter().getView(1, null, lv.getWrappedList());
		assertEquals(0xffff0000, ((TextView) high.findViewById(R.id.grid_value_view)).getCurrentTextColor());
		// 120 lies inside the goal range and keeps the normal value color.
		assertEquals(Color.rgb(78, 170, 177), ((TextView) normal.findViewById(R.id.grid_value_view)).getCurrentTextColor());
		assertEquals(View.VISIBLE, high.findViewById(R.id.grid_note_img).getVisibility());
		assertEquals(View.GONE, normal.findViewById(R.id.grid_note_img).getVisibility());
	}

	@Test
	public void eachCardSchedulesItsOwnReminderAndATurnedOffOneNone() {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		LinearLayout cards = (LinearLayout) a.findViewById(R.id.entriesLayout);
		a.findViewById(R.id.v40_add_add_another_btn).performClick();
		a.findViewById(R.id.v40_add_add_another_btn).performClick();
		remind(a, cards.getChildAt(0), true);
		remind(a, cards.getChildAt(1), true);
		// Turning the second card's reminder off after it was on must cancel its alarm.
		remind(a, cards.getChildAt(1), false);
		// an emptied quantity: plus starts again from 1, and done waits for a quantity
		View card = cards.getChildAt(2);
		card.findViewById(R.id.txtReminder).performClick();
		Intent remind = shadowOf(a).getNextStartedActivity();
		AddReminderActivity r = Robolectric.buildActivity(AddReminderActivity.class, remind).setup().get();
		r.findViewById(R.id.rdoRemindMe).performClick();
		type(r.getWindow().getDecorView(), R.id.edtQuantity, "");
		r.findViewById(R.id.btnQuantityPlus).performClick();
		// With the quantity emptied, plus starts again from 1.
		assertEquals("1", ((EditText) r.findViewById(R.id.edtQuantity)).getText().toString());
		type(r.getWindow().getDecorView(), R.id.edtQuantity, "");
		// Done with no quantity must refuse and stay open.
		r.findViewById(R.id.btnDone).performClick();
		assertFalse(r.isFinishing());
		assertEquals(ctx.getString(R.string.error_empty_value), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(r.getWindow().getDecorView(), R.id.edtQuantity, "3");
		r.findViewById(R.id.btnDone).performClick();
		shadowOf(a).receiveResult(remind, Activity.RESULT_OK, shadowOf(r).getResultIntent());

		// Each card needs a value, or the save below would be refused before any alarm is set.
		for (int i = 0; i < 3; i++) type(cards.getChildAt(i), R.id.edtValue, "100");
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals(2, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/** Sets the card's reminder on (one minute) or off through the reminder screen. */
	private static void remind(AddEntryActivity a, View card, boolean on) {
		// Opens the reminder screen from the card, sets it on or off, and sends the result back so
		// the card takes it.
		card.findViewById(R.id.txtReminder).performClick();
		Intent remind = shadowOf(a).getNextStartedActivity();
		AddReminderActivity r = Robolectric.buildActivity(AddReminderActivity.class, remind).setup().get();
		r.findViewById(on ? R.id.rdoRemindMe : R.id.rdoNoReminder).performClick();
		r.findViewById(R.id.btnDone).performClick();
		shadowOf(a).receiveResult(remind, Activity.RESULT_OK, shadowOf(r).getResultIntent());
	}

	@Test
	public void aShowingDatePickerSurvivesTheScreenBeingRebuilt() {
		ActivityController<AddEntryActivity> c = Robolectric.buildActivity(AddEntryActivity.class).setup();
		((LinearLayout) c.get().findViewById(R.id.entriesLayout)).getChildAt(0).findViewById(R.id.btnEditDate).performClick();
		// Lets the date picker dialog actually show before the screen is rebuilt.
		ShadowLooper.idleMainLooper();
		c.recreate();
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void aRecycledCardRowIsNotReusedForAnotherCard() {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		MultipleAddArrayAdapter<EntryCard> adapter = new MultipleAddArrayAdapter<EntryCard>(a, 0, 0,
				new ArrayList<EntryCard>(Arrays.asList(new EntryCard(), new EntryCard())));
		LinearLayout parent = new LinearLayout(a);
		View first = adapter.getView(0, null, parent);
		// The same card gets its own view back unchanged.
		assertSame(first, adapter.getView(0, first, parent));
		View second = adapter.getView(1, first, parent);
		assertNotSame(first, second);
		second.findViewById(R.id.btnClearRemove).performClick();
		assertEquals(1, adapter.getCount());
	}

	@Test
	public void aScheduledReminderFiresItsNotification() throws Exception {
		AddEntryActivity a = Robolectric.buildActivity(AddEntryActivity.class).setup().get();
		View card = ((LinearLayout) a.findViewById(R.id.entriesLayout)).getChildAt(0);
		card.findViewById(R.id.txtReminder).performClick();
		Intent remind = shadowOf(a).getNextStartedActivity();
		assertEquals(AddReminderActivity.class.getName(), remind.getComponent().getClassName());
		AddReminderActivity r = Robolectric.buildActivity(AddReminderActivity.class, remind).setup().get();
		r.findViewById(R.id.rdoRemindMe).performClick();
		r.findViewById(R.id.btnQuantityPlus).performClick();
		r.findViewById(R.id.btnUnitPlus).performClick();
		r.findViewById(R.id.tglInsistentReminder).performClick();
		r.findViewById(R.id.btnDone).performClick();
		shadowOf(a).receiveResult(remind, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		// One press on each plus button must give a card text of remind me in 2 hours.
		assertEquals(ctx.getString(R.string.remind_me_in) + " 2 " + ctx.getString(R.string.period_type_hours),
				((TextView) card.findViewById(R.id.txtReminder)).getText().toString());

		// Vibration is turned off here, so the notification must not have DEFAULT_VIBRATE.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ctx.getString(R.string.notification_vibrate_preference_key), false).commit();
		// a blood-pressure card: the reminder names its type
		selectType((Spinner) card.findViewById(R.id.sprType), 5);
		type(card, R.id.edtValue, "120");
		type(card, R.id.edtValue2, "80");
		long before = System.currentTimeMillis();
		a.findViewById(R.id.top_bar_menu_btn).performClick();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm must be due 2 × 3,600,000 ms after the save, within 5 seconds of the time
		// taken before the click.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 2 * 3600000L) < 5000);

		// the alarm goes off
		alarm.operation.send(ctx, 0, null);
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The notification is looked up by a null tag and id 1.
		Notification n = shadowOf(nm).getNotification(null, 1);
		assertEquals(String.format(ctx.getString(R.string.reminder_message), ctx.getString(R.string.bp)), n.tickerText.toString());
		assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// Tapping the notification must open InitializeActivity.
		assertEquals(InitializeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
