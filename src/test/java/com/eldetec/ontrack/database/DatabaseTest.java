/*
 * Tests the database layer against a Robolectric application context, with a new DatabaseHelper
 * opened before each test and closed after it. The tests cover the seeded categories and sub
 * types, a creation that fails part way, saving and reading an entry, the conversion of older
 * glucose rows, moving entries when a category is deleted, choosing a category from time windows,
 * and the preference flag set by one upgrade path.
 */
package com.eldetec.ontrack.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.promptemail.PromptEmailActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Context context;
	/**
	 * Shared by every test in this class: open creates it before each test and close releases it
	 * after, so no test reuses another's connection.
	 */
	private DatabaseHelper dbh;

	@Before
	public void open() {
		context = RuntimeEnvironment.getApplication();
		dbh = new DatabaseHelper(context);
	}

	@After
	public void close() {
		dbh.close();
	}

	/**
	 * Turns the returned objects into their toString text, so the assertions compare display
	 * names. Every item must be non-null.
	 */
	private static String[] names(Object[] items) {
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].toString();
		}
		return names;
	}

	@Test
	public void createsSeedCategoriesAndSubTypes() {
		// The seed rows get their user order from the version 6 step, which must run after them.
		assertArrayEquals(new String[] { "Breakfast", "After Breakfast", "Lunch", "After Lunch", "Dinner",
				"After Dinner", "Snack", "Sick", "Unfiled" }, names(dbh.getCategoryDAO().getCategories()));
		// The default category is the seeded "Unfiled" row, which is also the last of the nine in
		// user order.
		assertEquals("Unfiled", dbh.getCategoryDAO().getDefaultCategory().getName());
		assertArrayEquals(new String[] { "Humalin", "Humalog" },
				names(dbh.getSubTypeDAO().getSubTypes(EntryTypeFactory.TYPE_MEDICATION)));
		assertArrayEquals(new String[] { "Running", "Walking" },
				names(dbh.getSubTypeDAO().getSubTypes(EntryTypeFactory.TYPE_EXERCISE)));
		assertEquals("Unfiled", dbh.getSubTypeDAO().getDefaultSubType().getName());
	}

	@Test
	public void aCreationThatFailsPartWayIsRolledBackAndRunsAgain() {
		// a table left behind under a name that the schema creates, so the first step fails
		File path = context.getDatabasePath("OnTrackDB");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// A one-column table under the categories table's name makes the schema's CREATE TABLE
		// fail, so creation stops part way.
		db.execSQL("CREATE TABLE " + DatabaseHelper.TABLE_CATEGORIES + " (x)");
		db.close();
		try {
			dbh.getWritableDatabase();
			fail("creation reported success");
		} catch (SQLException expected) {
		}
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// Version 0 shows that the failed creation left nothing committed, so the next open treats
		// the file as new and runs creation again.
		assertEquals(0, db.getVersion());
		db.execSQL("DROP TABLE " + DatabaseHelper.TABLE_CATEGORIES);
		db.close();
		// Once the blocking table is dropped, opening through the DAO reruns creation, and all
		// nine seed categories appear.
		assertEquals(9, dbh.getCategoryDAO().getCategories().length);
	}

	@Test
	public void savedEntryReadsBackWithDefaultCategoryAndSubType() {
		Entry entry = new Entry();
		entry.setEntryDate(1700000000000L);
		entry.setType(EntryTypeFactory.TYPE_GLUCOSE);
		entry.setNote("before run");
		entry.setValue(99);
		assertTrue(dbh.getEntryDAO().save(entry));
		// save reports whether it wrote. An entry saved a moment ago with no change returns false.
		assertFalse("unchanged entries are not written again", dbh.getEntryDAO().save(entry));

		Entry read = dbh.getEntryDAO().getEntry(entry.getId());
		assertEquals(1700000000000L, read.getEntryDate());
		assertEquals(EntryTypeFactory.TYPE_GLUCOSE, read.getType());
		assertEquals("before run", read.getNote());
		assertEquals(99, read.getValue(), 0.001);
		// The entry was saved with no category or sub type set, and it reads back with the default
		// ids of both.
		assertEquals(dbh.getCategoryDAO().getDefaultCategoryId(), read.getCategoryId());
		assertEquals(dbh.getSubTypeDAO().getDefaultSubTypeId(), read.getSubTypeId());
	}

	@Test
	public void olderGlucoseFormatReadsBackRounded() {
		// Older rows hold mmol/L times 1000: 100 mg/dL was stored as 5555 and must read as 100.
		dbh.getWritableDatabase().execSQL("INSERT INTO entries (entry_time, type_id, category_id, sub_type_id, value)"
				+ " VALUES (?, ?, ?, ?, ?)", new Object[] { 1L, EntryTypeFactory.TYPE_GLUCOSE, 1, 1, 5555 });
		Entry read = dbh.getEntryDAO().getEntry(1);
		// A tolerance of 0.011 allows for the rounding in the conversion back to mg/dL.
		assertEquals(100, read.getValue(), 0.011);
	}

	@Test
	public void deletingCategoryMovesItsEntriesToDefault() {
		CategoryDAO categories = dbh.getCategoryDAO();
		Category lunch = categories.getCategory(categories.getCategoryId("Lunch"));
		Entry entry = new Entry();
		entry.setType(EntryTypeFactory.TYPE_PULSE);
		entry.setCategoryId(lunch.getId());
		entry.setValue(70);
		dbh.getEntryDAO().save(entry);

		categories.delete(lunch);
		// getCategoryId returns -1 for a name that no longer exists.
		assertEquals(-1, categories.getCategoryId("Lunch"));
		assertEquals(categories.getDefaultCategoryId(), dbh.getEntryDAO().getEntry(entry.getId()).getCategoryId());
		categories.delete(categories.getDefaultCategory());
		// Nine seeds minus Lunch leave eight. Asking to delete the default category leaves the
		// count at eight.
		assertEquals(8, categories.getCategories().length);
	}

	/**
	 * Formats the time and parses it back through a time-only format, so the date is dropped and
	 * only hour and minute remain, the form in which this test gives window bounds.
	 */
	private long timeOfDay(DateFormat format, int hour, int minute) throws Exception {
		return format.parse(format.format(at(hour, minute))).getTime();
	}

	/**
	 * Today's date at the given hour and minute. Seconds and milliseconds keep the current values,
	 * and the time-only round trip in timeOfDay drops them.
	 */
	private static Date at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	@Test
	public void initialCategoryFollowsTimeWindows() throws Exception {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		// Night runs 22:00 to 06:00 and so wraps past midnight. Both 23:30 and 05:00 must fall in
		// it.
		Category night = new Category(1, "Night", false, timeOfDay(format, 22, 0), timeOfDay(format, 6, 0), 0, -1, false);
		Category morning = new Category(2, "Morning", false, timeOfDay(format, 7, 0), timeOfDay(format, 10, 0), 1, -1, false);
		Category other = new Category(3, "Other", false, -1, -1, 2, -1, true);
		Category[] all = { night, morning, other };
		CategoryDAO categories = dbh.getCategoryDAO();

		assertSame(night, categories.getInitialCategory(all, at(23, 30), false));
		assertSame(night, categories.getInitialCategory(all, at(5, 0), false));
		assertSame(morning, categories.getInitialCategory(all, at(8, 15), false));
		// At 12:00 no window matches. With the last argument true, the call returns Other, built
		// with -1 bounds and a final true. With false, it returns null.
		assertSame(other, categories.getInitialCategory(all, at(12, 0), true));
		assertNull(categories.getInitialCategory(all, at(12, 0), false));
	}

	@Test
	public void onlyUpgradeFromVersion6MarksUserFrom30() {
		SQLiteDatabase db = dbh.getWritableDatabase();
		// The upgrade from 5 runs first and must leave the flag unset. Only the later upgrade from
		// 6 sets it.
		dbh.onUpgrade(db, 5, DatabaseHelper.DATABASE_VERSION);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PromptEmailActivity.PREF_KEY_USER_FROM_30, false));
		dbh.onUpgrade(db, 6, DatabaseHelper.DATABASE_VERSION);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PromptEmailActivity.PREF_KEY_USER_FROM_30, false));
	}
}
