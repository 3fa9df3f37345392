/*
 * Robolectric tests that drive the app's customize screens, from the tools menu to the category,
 * subtype and reminder lists and their forms, by clicks, touches and dialog buttons, checking both
 * the views and the stored rows. A list and the form it opens are built as separate activities, so
 * each test hands the form's result back to the list with receiveResult before checking the list.
 * Drag tests keep an ActivityController, since a new order is checked in the database only after
 * pause. Counts such as 9 categories, 2 medication subtypes and no reminders are what the database
 * holds before a test adds rows.
 */
package com.eldetec.ontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.eldetec.android.adapter.CheckBoxAdapter;
import com.eldetec.ontrack.backup.BackupActivity;
import com.eldetec.ontrack.backup.RestoreActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Reminder;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.export.ExportActivity;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.util.Identifiable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {

	private static DatabaseHelper db() {
		return new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The intent the activity started last, for a result or not. */
	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Compares the class names of the explicit component; an intent without one fails with a
	 * NullPointerException, not an assertion.
	 */
	private static void assertOpens(Activity a, Class<?> screen) {
		assertEquals(screen.getName(), started(a).getComponent().getClassName());
	}

	/**
	 * Clicks the rows in order, each with its position as id, and checks that this click alone
	 * started the matching screen; the row count must equal the number of screens.
	 */
	private static void assertItemsOpen(ListActivity a, Class<?>... screens) {
		ListView lv = a.getListView();
		assertEquals(screens.length, lv.getCount());
		for (int i = 0; i < screens.length; i++) {
			lv.performItemClick(null, i, i);
			assertOpens(a, screens[i]);
		}
	}

	/**
	 * Linear search by id; every row it checks must be Identifiable, or the cast throws. Gives -1
	 * when no row matches.
	 */
	private static int position(ListView lv, long id) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (((Identifiable) lv.getItemAtPosition(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drags row from by its grip (the right edge) and lets go on the slot before row slot (the
	 * top of that row), or after the last row.
	 */
	private static void drag(ListView lv, int from, int slot) {
		// Runs pending main-looper tasks so the list's children exist, with their bounds, before
		// they are read.
		ShadowLooper.idleMainLooper();
		int first = lv.getFirstVisiblePosition();
		// getChildAt counts only visible children, so positions are shifted by the first visible
		// one.
		View a = lv.getChildAt(from - first);
		// For a slot past the last row, the last row is the anchor; with 3 rows, slot 3 uses row
		// 2.
		View b = lv.getChildAt(Math.min(slot, lv.getCount() - 1) - first);
		float x = lv.getWidth() - 5;
		// Inside the list, the drop is 2 px under the anchor's top, so before it; at slot equal to
		// the count, it is 2 px above the anchor's bottom, so after it. Dragging row 3 to slot 5
		// drops it above row 5, and it ends at 4.
		float y = slot < lv.getCount() ? b.getTop() + 2 : b.getBottom() - 2;
		// Down at the middle of the dragged row, then one move and the release, both at the drop
		// point.
		touch(lv, MotionEvent.ACTION_DOWN, x, (a.getTop() + a.getBottom()) / 2);
		touch(lv, MotionEvent.ACTION_MOVE, x, y);
		touch(lv, MotionEvent.ACTION_UP, x, y);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void setText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Presses the positive button of the latest dialog, which must be an AlertDialog (a
	 * TimePickerDialog is one), then runs the looper so posted click work finishes before the
	 * caller checks.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Tools rows open five screens in order, the top-bar menu items open their screens and hide
	 * the menu, and the icon finishes tools; customize hides the menu button and has two rows.
	 */
	@Test
	public void menusOpenTheirScreens() {
		ToolsActivity tools = open(ToolsActivity.class, null);
		assertItemsOpen(tools, CustomizeActivity.class, BackupActivity.class, RestoreActivity.class,
				PurgeActivity.class, ExportActivity.class);
		View menu = tools.findViewById(R.id.v40_menu);
		tools.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.findViewById(R.id.v40_menu_tools).performClick();
		assertOpens(tools, EditPreferencesActivity.class);
		assertEquals(View.GONE, menu.getVisibility());
		// The previous item hid the menu, so it is opened again first.
		tools.findViewById(R.id.top_bar_menu_btn).performClick();
		menu.findViewById(R.id.v40_menu_settings).performClick();
		assertOpens(tools, HelpActivity.class);
		tools.findViewById(R.id.top_bar_icon).performClick();
		assertTrue(tools.isFinishing());

		CustomizeActivity customize = open(CustomizeActivity.class, null);
		assertEquals(View.GONE, customize.findViewById(R.id.top_bar_menu_btn).getVisibility());
		assertItemsOpen(customize, CategoryListActivity.class, ManageSubTypeActivity.class);
	}

	@Test
	public void categoryIsAddedEditedReorderedAndDeleted() {
		ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
		CategoryListActivity list = controller.get();
		ListView lv = list.getListView();
		// A baseline count, so the test does not rest on how many categories the database starts
		// with.
		int count = lv.getCount();

		// add
		list.findViewById(R.id.v40_add_add_another_btn).performClick();
		Intent add = started(list);
		CategoryActivity form = open(CategoryActivity.class, add);
		setText(form, R.id.edtName, "Bedtime");
		((CompoundButton) form.findViewById(R.id.chkDefault)).setChecked(true);
		// The form's top-bar menu button saves: it finishes and sets a result carrying the new
		// row's id.
		form.findViewById(R.id.top_bar_menu_btn).performClick();
		assertTrue(form.isFinishing());
		Intent result = shadowOf(form).getResultIntent();
		long id = result.getLongExtra(CategoryActivity.EXTRA_INFO_CATEGORY_ID, -1);
		Category category = db().getCategoryDAO().getCategory(id);
		assertEquals("Bedtime", category.getName());
		assertTrue(category.isUserDefault());
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, result);
		assertEquals(count + 1, lv.getCount());

		// rename and give it a start time just after midnight, east of UTC; back saves the changes
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		lv.performItemClick(null, position(lv, id), 0);
		Intent edit = started(list);
		form = open(CategoryActivity.class, edit);
		setText(form, R.id.edtName, "Brunch");
		// The start time is switched on before its edit button is pressed.
		form.findViewById(R.id.tglStartTimeEnabled).performClick();
		form.findViewById(R.id.btnEditDefaultStartTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(0, 30);
		confirm();
		// Leaving by back, not by the save button; the row must already hold the change when the
		// form finishes.
		form.onBackPressed();
		assertTrue(form.isFinishing());
		category = db().getCategoryDAO().getCategory(id);
		assertEquals("Brunch", category.getName());
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(category.getStartTime());
		assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));
		assertEquals(-1, category.getEndTime());
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());

		// drag it two rows down; the order is saved on pause
		int from = position(lv, id);
		// Slot from+2 is before row from+2; once the row leaves from, it ends at from+1.
		drag(lv, from, from + 2);
		assertEquals(from + 1, position(lv, id));
		// The order is stored on pause, so the database is read only after it; resume readies the
		// list for the delete.
		controller.pause();
		assertEquals(id, db().getCategoryDAO().getCategories()[from + 1].getId());
		controller.resume();

		// delete
		lv.performItemClick(null, from + 1, 0);
		edit = started(list);
		form = open(CategoryActivity.class, edit);
		assertTrue(((CompoundButton) form.findViewById(R.id.tglStartTimeEnabled)).isChecked()); // the time is kept
		// The zone is reset here, after the start time has been checked, so later tests use the
		// JVM default.
		TimeZone.setDefault(null);
		form.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertTrue(form.isFinishing());
		assertNull(db().getCategoryDAO().getCategory(id));
		// The list takes RESULT_USER_DELETED with no data and drops the row, back to the baseline
		// count.
		shadowOf(list).receiveResult(edit, CategoryActivity.RESULT_USER_DELETED, null);
		assertEquals(count, lv.getCount());
	}

	@Test
	public void subtypeOfOneTypeIsAddedEditedReorderedAndDeleted() {
		ManageSubTypeActivity types = open(ManageSubTypeActivity.class, null);
		// The type constant is used as the row position, so row i of this list must be type i.
		types.getListView().performItemClick(null, EntryTypeFactory.TYPE_MEDICATION, 0);
		// Built from the intent that this click started; the controller is kept for pause and
		// resume.
		ActivityController<SubTypeListActivity> controller = Robolectric.buildActivity(SubTypeListActivity.class, started(types)).setup();
		SubTypeListActivity list = controller.get();
		ListView lv = list.getListView();
		assertEquals(2, lv.getCount());

		// add, this time through the top-bar menu
		list.findViewById(R.id.top_bar_menu_btn).performClick();
		// On this screen, the menu's tools item starts the add form.
		list.findViewById(R.id.v40_menu).findViewById(R.id.v40_menu_tools).performClick();
		Intent add = started(list);
		SubTypeActivity form = open(SubTypeActivity.class, add);
		setText(form, R.id.edtName, "Lantus");
		setText(form, R.id.edtUnits, "IU");
		form.findViewById(R.id.top_bar_menu_btn).performClick();
		assertTrue(form.isFinishing());
		Intent result = shadowOf(form).getResultIntent();
		long id = result.getLongExtra(SubTypeActivity.EXTRA_INFO_SUBTYPE_ID, -1);
		SubType subtype = db().getSubTypeDAO().getSubType(id);
		assertEquals("Lantus", subtype.getName());
		assertEquals("IU", subtype.getUnit());
		// The new subtype takes the list's type, carried over from the type row's intent.
		assertEquals(EntryTypeFactory.TYPE_MEDICATION, subtype.getTypeId());
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, result);
		assertEquals(3, lv.getCount());

		// Row 2 is the new subtype, after the two that were already there; its form shows the
		// saved units.
		lv.performItemClick(null, 2, 0);
		Intent edit = started(list);
		form = open(SubTypeActivity.class, edit);
		assertEquals("IU", ((EditText) form.findViewById(R.id.edtUnits)).getText().toString());
		setText(form, R.id.edtName, "Levemir");
		form.findViewById(R.id.top_bar_menu_btn).performClick();
		assertEquals("Levemir", db().getSubTypeDAO().getSubType(id).getName());
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());

		// Slot 0 is before row 0, so the new subtype becomes first.
		drag(lv, 2, 0);
		assertEquals(0, position(lv, id));
		controller.pause();
		assertEquals(id, db().getSubTypeDAO().getSubTypes(EntryTypeFactory.TYPE_MEDICATION)[0].getId());
		controller.resume();

		lv.performItemClick(null, 0, 0);
		form = open(SubTypeActivity.class, started(list));
		// This delete is checked only in the database; no result goes back to the list.
		form.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertTrue(form.isFinishing());
		assertNull(db().getSubTypeDAO().getSubType(id));
	}

	/** Taps the rows of a CheckBoxAdapter list whose items are in want. */
	private static void check(ReminderActivity form, int tab, ListView lv, long... want) {
		((TabHost) form.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Runs pending looper work so the shown tab's list has its row views before they are
		// clicked.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < lv.getCount(); i++) {
			Object item = lv.getItemAtPosition(i);
			// Type rows are keyed by type code and other rows by id; both are compared with the
			// same wanted values.
			long key = item instanceof EntryType ? ((EntryType) item).getType() : ((Identifiable) item).getId();
			for (long w : want) {
				if (w == key) {
					// A click toggles the row, so a key given twice in want is clicked twice and
					// ends as it started; the row must be visible.
					lv.getChildAt(i - lv.getFirstVisiblePosition()).performClick();
				}
			}
		}
	}

	@Test
	public void reminderIsSavedWithItsTypesAndCategoriesAndReordered() {
		DatabaseHelper dbh = db();
		// Saved first, so the list starts with one row and the later drag has two.
		Reminder other = new Reminder();
		other.setName("Weigh in");
		other.setText("Step on the scale");
		dbh.getReminderDAO().save(other);
		long lunch = dbh.getCategoryDAO().getCategoryId(RuntimeEnvironment.getApplication().getString(R.string.lunch));
		ActivityController<ReminderListActivity> controller = Robolectric.buildActivity(ReminderListActivity.class).setup();
		ReminderListActivity list = controller.get();
		ListView lv = list.getListView();
		assertEquals(1, lv.getCount());

		list.findViewById(R.id.v40_add_add_another_btn).performClick();
		Intent add = started(list);
		ReminderActivity form = open(ReminderActivity.class, add);
		setText(form, R.id.edtName, "Insulin");
		setText(form, R.id.edtText, "Time for insulin");
		setText(form, R.id.edtPeriodTime, "2");
		((Spinner) form.findViewById(R.id.sprPeriodType)).setSelection(Reminder.HOURS_PERIOD_TYPE);
		((CompoundButton) form.findViewById(R.id.chkPersistent)).setChecked(true);
		// Tab 1 holds the type list and tab 2 the category list.
		check(form, 1, (ListView) form.findViewById(R.id.lvTypes), EntryTypeFactory.TYPE_GLUCOSE, EntryTypeFactory.TYPE_MEDICATION);
		check(form, 2, (ListView) form.findViewById(R.id.lvCategories), lunch);
		shadowOf((Activity) form).clickMenuItem(0);
		assertTrue(form.isFinishing());
		Intent result = shadowOf((Activity) form).getResultIntent();
		long id = result.getLongExtra(ReminderActivity.EXTRA_INFO_REMINDER_ID, -1);
		Reminder reminder = db().getReminderDAO().getReminder(id);
		assertEquals("Insulin", reminder.getName());
		assertEquals("Time for insulin", reminder.getText());
		assertEquals(2, reminder.getPeriodTime());
		assertEquals(Reminder.HOURS_PERIOD_TYPE, reminder.getPeriodType());
		assertTrue(reminder.getPersistent());
		// Types are stored as type codes joined by commas, here glucose then medication; a single
		// category is stored as its bare id.
		assertEquals(EntryTypeFactory.TYPE_GLUCOSE + "," + EntryTypeFactory.TYPE_MEDICATION, reminder.getTypes());
		assertEquals(String.valueOf(lunch), reminder.getCategories());
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, result);
		assertEquals(2, lv.getCount());

		// the form shows the saved choices; untick medication and leave with back, which saves
		lv.performItemClick(null, position(lv, id), 0);
		Intent edit = started(list);
		form = open(ReminderActivity.class, edit);
		ListView types = (ListView) form.findViewById(R.id.lvTypes);
		CheckBoxAdapter<?> adapter = (CheckBoxAdapter<?>) types.getAdapter();
		// The adapter shows the saved ticks: glucose on, food off.
		assertTrue(adapter.isChecked(EntryTypeFactory.TYPE_GLUCOSE));
		assertFalse(adapter.isChecked(EntryTypeFactory.TYPE_FOOD));
		check(form, 1, types, EntryTypeFactory.TYPE_MEDICATION);
		// Back through onKeyDown saves, so only glucose is left.
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(form.isFinishing());
		assertEquals(String.valueOf(EntryTypeFactory.TYPE_GLUCOSE), db().getReminderDAO().getReminder(id).getTypes());
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf((Activity) form).getResultIntent());
		// a name changed and changed back: back closes with nothing to save
		form = open(ReminderActivity.class, edit);
		setText(form, R.id.edtName, "x");
		setText(form, R.id.edtName, "Insulin");
		form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(form.isFinishing());

		// Insulin sorts first by name; drag it below the other
		drag(lv, 0, 2);
		// Slot 2 equals the row count, so the drop lands after the last row, at position 1.
		assertEquals(1, position(lv, id));
		controller.pause();
		assertEquals(id, db().getReminderDAO().getReminders()[1].getId());
	}

	/**
	 * A long click on the only row opens a menu whose first item deletes the reminder from both
	 * the list and the database.
	 */
	@Test
	public void reminderIsDeletedFromTheListMenu() {
		Reminder r = new Reminder();
		r.setName("Walk");
		r.setText("Go for a walk");
		db().getReminderDAO().save(r);
		ReminderListActivity list = open(ReminderListActivity.class, null);
		ShadowLooper.idleMainLooper();
		list.getListView().getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		assertEquals(0, db().getReminderDAO().getReminders().length);
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void invalidFormsAreRefused() {
		CategoryActivity category = open(CategoryActivity.class, null);
		// Saving with an empty name leaves the form open and shows the empty-value error.
		category.findViewById(R.id.top_bar_menu_btn).performClick();
		assertFalse(category.isFinishing());
		assertEquals(category.getString(R.string.error_empty_value),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// back with an invalid change asks before closing unsaved
		setText(category, R.id.edtName, "x");
		setText(category, R.id.edtName, "");
		category.onBackPressed();
		assertEquals(category.getString(R.string.confirm_close_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answers yes to closing; nothing is saved, so the count stays at the 9 categories the
		// database starts with.
		confirm();
		assertTrue(category.isFinishing());
		assertEquals(9, db().getCategoryDAO().getCategories().length);

		ReminderActivity reminder = open(ReminderActivity.class, null);
		setText(reminder, R.id.edtName, "Pills");
		// A non-numeric period is refused with its own error, and the form stays open.
		setText(reminder, R.id.edtPeriodTime, "soon");
		shadowOf((Activity) reminder).clickMenuItem(0);
		assertFalse(reminder.isFinishing());
		assertEquals(reminder.getString(R.string.error_not_numeric_value),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the next error shows its own message
		setText(reminder, R.id.edtName, "");
		setText(reminder, R.id.edtPeriodTime, "2");
		shadowOf((Activity) reminder).clickMenuItem(0);
		assertEquals(reminder.getString(R.string.error_empty_value),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, db().getReminderDAO().getReminders().length);
	}
}
