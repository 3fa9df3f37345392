/*
 * Creates and upgrades the SQLite schema for categories, sub-types, entries and reminders, hands
 * out lazily cached DAO objects, and passes table-change events to a static listener list. On a
 * fresh install onCreate builds the base tables and then runs the same upgradeToVersionN steps
 * that onUpgrade uses, so both paths end with the same columns. System categories and sub-types
 * are seeded before the version-6 step, which orders those rows by name. Each helper registers
 * itself as a listener when built and unregisters in close. onTableChanged drops the cached DAO of
 * a changed table so that the next getter builds a new one.
 */
package com.eldetec.ontrack.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.BPType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.promptemail.PromptEmailActivity;
import com.eldetec.util.DateUtil;
import com.eldetec.util.DebugUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * 
 * This class handles database creation, upgrades and is also responsible for
 * creating DAO objects. In addition, this class handles change listeners so
 * any DAO objects can be updated if information in the database changes.
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper implements
		DatabaseChangeListener {
	private static final String TAG="OnTrack/DatabaseHelper";
	
	/**
	 * Moving from 6 to 7 changes no schema; onUpgrade only sets a preference flag for databases
	 * that were at version 6.
	 */
	public static final int DATABASE_VERSION = 7;
	public static final String FIELD_ID = "_id";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_NOTE = "note";

	// Categories
	public static final String FIELD_CATEGORIES = "categories";
	/**
	 * The same string also names a column of the reminders table in upgradeToVersion4.
	 */
	public static final String TABLE_CATEGORIES = FIELD_CATEGORIES;
	public static final String FIELD_CATEGORY = "category";
	public static final String FIELD_IS_DEFAULT = "is_default";
	public static final String FIELD_USER_ORDER = "user_order";
	public static final String FIELD_START_TIME = "start_time";
	public static final String FIELD_END_TIME = "end_time";
	public static final String FIELD_LAST_CATEGORY_ID = "last_category_id";
	public static final String FIELD_USER_DEFAULT = "user_default";

	// SubTypes
	public static final String TABLE_SUB_TYPES = "sub_types";
	public static final String FIELD_SUB_TYPE = "sub_type";
	public static final String FIELD_UNIT = "unit";

	// Entries
	public static final String TABLE_ENTRIES = "entries";
	public static final String FIELD_ENTRY_TIME = "entry_time";
	public static final String FIELD_TYPE_ID = "type_id";
	public static final String FIELD_CATEGORY_ID = "category_id";
	public static final String FIELD_SUB_TYPE_ID = "sub_type_id";

	// Reminders
	public static final String TABLE_REMINDERS = "reminders";
	public static final String FIELD_REMINDER = "reminder";
	public static final String FIELD_PERSISTENT = "persistent";
	public static final String FIELD_REMINDER_TEXT = "reminder_text";
	public static final String FIELD_PERIOD_TIME = "period_time";
	public static final String FIELD_PERIOD_TYPE = "period_type";
	public static final String FIELD_TYPES = "types";

	/**
	 * The name of the Sqlite database
	 */
	private static final String DATABASE_NAME = "OnTrackDB";

	/**
	 * Each DAO is null until its getter first runs, and is reset to null by refresh, close or
	 * onTableChanged.
	 */
	private EntryDAO entryDAO = null;
	private CategoryDAO categoryDAO = null;
	private SubTypeDAO subTypeDAO = null;
	private ReminderDAO reminderDAO = null;
	private ReportingDAO reportingDAO = null;
	
	/**
	 * Used for localized category names in upgradeToVersion6, for the system seed data and for the
	 * preferences written in onUpgrade.
	 */
	private Context context = null;

	/**
	 * Tables in the database.
	 */
	public static final String[] TABLES = { TABLE_CATEGORIES, TABLE_SUB_TYPES,
			TABLE_ENTRIES, TABLE_REMINDERS };

	/**
	 * Static, so it is shared by every helper instance; fire methods call each entry in the order
	 * it was added.
	 */
	private static final ArrayList<DatabaseChangeListener> listeners = new ArrayList<DatabaseChangeListener>();

	/**
	 * The helper stays in the static listener list until close is called, so every helper that is
	 * created should be closed.
	 */
	public DatabaseHelper(Context context) {
		// 3rd argument to be used is null, to use the default
		// CursorFactory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		addDatabaseChangeListener(this);
		this.context = context;
	}
	
	public Context getContext(){
		return this.context;
	}

	/**
	 * Runs only when no database exists yet; it builds the version-1 tables and then applies later
	 * steps so the result matches an upgraded database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Exceptions are logged and rethrown, so a step that fails part way rolls the whole creation
		// back and the next open tries again.
		try {
			// TODO Add foreign key constraints
			db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " ("
					+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ FIELD_CATEGORY + " VARCHAR NOT NULL,"
					+ FIELD_IS_DEFAULT + " INTEGER DEFAULT 0" + ");");

			// With SQLite's INTEGER affinity a fractional value such as 5.4 is kept as REAL, so
			// the double values held by Entry keep their fraction.
			db.execSQL("CREATE TABLE " + TABLE_ENTRIES + " ("
					+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ FIELD_ENTRY_TIME + " INTEGER NOT NULL,"
					+ FIELD_TYPE_ID + " INTEGER NOT NULL, "
					+ FIELD_CATEGORY_ID + " INTEGER NOT NULL, "
					+ FIELD_SUB_TYPE_ID + " INTEGER NOT NULL, "
					+ FIELD_NOTE + " VARCHAR, " + FIELD_VALUE
					+ " INTEGER NOT NULL" + ");");
			// Indexes on category_id and type_id speed up any query that filters entries by
			// category or by statistics type.
			db.execSQL("CREATE INDEX IDX_entries_category_id ON "
					+ TABLE_ENTRIES + " (" + FIELD_CATEGORY_ID + ")");
			db.execSQL("CREATE INDEX IDX_entries_statistics_type_id ON "
					+ TABLE_ENTRIES + " (" + FIELD_TYPE_ID + ")");

			db.execSQL("CREATE TABLE " + TABLE_SUB_TYPES + "("
					+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ FIELD_TYPE_ID + " INTEGER NOT NULL, "
					+ FIELD_SUB_TYPE + " VARCHAR NOT NULL, "
					+ FIELD_IS_DEFAULT + " INTEGER DEFAULT 0" + ");");

			// The order matters: step 3 sets columns that step 2 adds, and step 5 alters the
			// reminders table that step 4 creates.
			upgradeToVersion2(db);
			upgradeToVersion3(db);
			upgradeToVersion4(db);
			upgradeToVersion5(db);
			
			// Seeding comes after step 5 so category rows already have the version-2 columns, and
			// before step 6 because step 6 assigns user_order by matching those seeded names.
			insertSystemData(db);
			
			upgradeToVersion6(db);

		} catch (Exception e) {
			Log.e(DatabaseHelper.TAG,
					"Unexpected exception occurred when creating database: "
							+ e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * All upgrade SQL should be here in the upgrade statements. The upgrade
	 * methods should all have copy-and-pasted code so that everything is in one
	 * place and can easily be cut and pasted if there is a tweak.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		// Each check is independent, so a database at version 3 runs steps 4, 5 and 6 in order,
		// and one at version 1 runs all five.
		if (oldVersion < 2)
			upgradeToVersion2(db);
		if (oldVersion < 3)
			upgradeToVersion3(db);
		if (oldVersion < 4)
			upgradeToVersion4(db);
		if (oldVersion < 5)
			upgradeToVersion5(db);
		if (oldVersion < 6)
			upgradeToVersion6(db);
	
		// Only a database that was exactly at version 6 gets the flag; an older database upgraded
		// in the same pass does not.
		if (oldVersion == 6) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PromptEmailActivity.PREF_KEY_USER_FROM_30, true);
			editor.commit();
		}
	}

	private void upgradeToVersion2(SQLiteDatabase db) {
		// Added the following fields:
		// Category
		// * user_order
		// * start_time
		// * end_time
		// * last_category_id
		// * user_default
		// SubType
		// * unit
		// * user_order
		// * user_default

		db.execSQL("ALTER TABLE categories ADD user_order INTEGER");
		// Columns added without a default read NULL in existing rows until a later step or insert
		// sets them.
		db.execSQL("ALTER TABLE categories ADD start_time INTEGER");
		db.execSQL("ALTER TABLE categories ADD end_time INTEGER");
		db.execSQL("ALTER TABLE categories ADD last_category_id INTEGER");
		db.execSQL("ALTER TABLE categories ADD user_default INTEGER");

		db.execSQL("ALTER TABLE sub_types ADD unit VARCHAR");
		db.execSQL("ALTER TABLE sub_types ADD user_order INTEGER");
		db.execSQL("ALTER TABLE sub_types ADD user_default INTEGER");

	}

	private void upgradeToVersion3(SQLiteDatabase db) {
		// No WHERE clause, so every existing category gets -1 for both start_time and end_time.
		db.execSQL("UPDATE categories SET start_time=-1, end_time=-1");
	}

	private void upgradeToVersion4(SQLiteDatabase db) {
		// The reminders table keeps its categories and types as VARCHAR columns on each reminder
		// row, and its period and order columns default to 0.
		String s = ""
				+ "CREATE TABLE "
				+ TABLE_REMINDERS
				+ "("
				+ FIELD_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FIELD_REMINDER
				+ " VARCHAR NOT NULL, "
				+ FIELD_REMINDER_TEXT
				+ " VARCHAR NOT NULL, "
				+ FIELD_PERIOD_TIME
				+ " INTEGER DEFAULT 0, "
				+ FIELD_PERIOD_TYPE
				+ " INTEGER DEFAULT 0, "
				+ FIELD_USER_ORDER
				+ " INTEGER DEFAULT 0, "
				+ FIELD_CATEGORIES
				+ " VARCHAR, "
				+ FIELD_TYPES
				+ " VARCHAR);"
				+ "";

		DebugUtil.debug(this, "Creating reminders:\n" + s);

		db.execSQL(s);
	}

	private void upgradeToVersion5(SQLiteDatabase db) {
		// The default of 0 fills the new persistent column in any reminders that already exist.
		String s = ""
				+ "ALTER TABLE " + TABLE_REMINDERS
				+ " ADD "
				+ FIELD_PERSISTENT
				+ " INTEGER DEFAULT 0";

		db.execSQL(s);
	}

	private void upgradeToVersion6(SQLiteDatabase db) {
		// Rows are matched by the localized name in the current locale, giving breakfast 0 through
		// unfiled 8; a category whose stored name differs keeps its previous user_order.
		db.execSQL("UPDATE categories SET user_order=0 WHERE category='"
				+ context.getString(R.string.breakfast)  +"'");
		db.execSQL("UPDATE categories SET user_order=1 WHERE category='"
				+ context.getString(R.string.after_breakfast)  +"'");
		db.execSQL("UPDATE categories SET user_order=2 WHERE category='"
				+ context.getString(R.string.lunch)  +"'");
		db.execSQL("UPDATE categories SET user_order=3 WHERE category='"
				+ context.getString(R.string.after_lunch)  +"'");
		db.execSQL("UPDATE categories SET user_order=4 WHERE category='"
				+ context.getString(R.string.dinner)  +"'");
		db.execSQL("UPDATE categories SET user_order=5 WHERE category='"
				+ context.getString(R.string.after_dinner)  +"'");
		db.execSQL("UPDATE categories SET user_order=6 WHERE category='"
				+ context.getString(R.string.snack)  +"'");
		db.execSQL("UPDATE categories SET user_order=7 WHERE category='"
				+ context.getString(R.string.sick)  +"'");
		db.execSQL("UPDATE categories SET user_order=8 WHERE category='"
				+ context.getString(R.string.unfiled) +"'");
	}

	/**
	 * The listener is removed first so a closed helper receives no more change events, and then
	 * the cached DAOs are dropped before the database itself is closed.
	 */
	@Override
	public synchronized void close() {
		removeDatabaseChangeListener(this);
		entryDAO = null;
		categoryDAO = null;
		subTypeDAO = null;
		reminderDAO = null;
		super.close();
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Formats a date in the form yyyy-MM-dd for use in SQL.
	 */
	public static String toSQLDateString(Date d) {
		// A new SimpleDateFormat is made on each call because instances of that class must not be
		// shared between threads; the default time zone is used.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(d);
	}

	/**
	 * Converts a date to a formatted timestamp, which is of the format
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String toSQLTimestampString(Date d) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(d);
	}

	/**
	 * Converts a timestamp of the format yyyy-MM-dd HH:mm:ss to a date
	 */
	public static Date toDate(String timestamp) {
		// Parsing uses the default time zone, and any text after the seconds field is ignored; on
		// a parse failure the error is logged and rethrown unchecked, so callers need no catch.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return df.parse(timestamp);
		} catch (ParseException e) {
			Log.e(TAG, "Unable to parse date '" + timestamp + "'", e);
			throw new RuntimeException(e);
		}
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Closes the database helper if it is not null. A utility method to
	 * prevent a common flaw where developers forget to add an if check to see
	 * if the object is not null.
	 */
	public static void closeDatabaseHelper(DatabaseHelper dbh) {
		// Passing null does nothing.
		if (dbh != null) {
			dbh.close();
		}
	}

	// ----------------------------------------------------------
	// Getters for specific Dao objects

	/**
	 * Create a ReminderDao object.
	 */
	public ReminderDAO getReminderDAO() {
		// The DAO is built on first use with this helper and then reused until the cache is
		// cleared.
		if (reminderDAO == null) {
			reminderDAO = new ReminderDAO(this);
		}

		return reminderDAO;
	}

	public CategoryDAO getCategoryDAO() {
		if (categoryDAO == null) {
			categoryDAO = new CategoryDAO(this);
		}
		return categoryDAO;
	}

	public SubTypeDAO getSubTypeDAO() {
		if (subTypeDAO == null) {
			subTypeDAO = new SubTypeDAO(this);
		}
		return subTypeDAO;
	}

	public EntryDAO getEntryDAO() {
		if (entryDAO == null) {
			entryDAO = new EntryDAO(this);
		}
		return entryDAO;
	}

	public ReportingDAO getReportingDAO() {
		if (reportingDAO == null) {
			reportingDAO = new ReportingDAO(this);
		}

		return reportingDAO;
	}

	/**
	 * Should be called if database tables are changed.
	 */
	public void refresh() {
		// Specific DAO objects
		this.categoryDAO = null;
		this.entryDAO = null;
		this.subTypeDAO = null;
		this.reminderDAO = null;
		this.reportingDAO = null;
	}

	private void insertSystemData(SQLiteDatabase db) {
		// This runs inside the transaction that SQLiteOpenHelper opens for onCreate; if it ends
		// without setTransactionSuccessful, the outer creation is marked as failed too.
		db.beginTransaction();

		try {
			Category c[] = SystemData.getSystemCategories(context);
			for (int i = 0; i < c.length; i++) {
				c[i].setModified(true); // tag this as modified
				// The DAO is given the db passed to onCreate so the insert joins the open creation
				// transaction.
				this.getCategoryDAO().insert(db, c[i]);
			}

			SubType[] s = SystemData.getSystemSubTypes(context);
			for (int i = 0; i < s.length; i++) {
				s[i].setModified(true); // tag this as modified
				this.getSubTypeDAO().insert(db, s[i]);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	private void insertTestData(SQLiteDatabase db) {
		// Inserts 90 days of sample entries, one batch per day, going back from today.
		EntryContext ec = new EntryContext(context);

		db.beginTransaction();

		try {
			BPType bp = (BPType) EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_BP);

			Calendar c = Calendar.getInstance();
			// c now marks the start of the current day, and each entry time is an hour offset from
			// it plus a random 0 to 14 minutes; for example, nextInt(15) returning 10 with the
			// 7-hour offset gives 07:10.
			DateUtil.trimTime(c);

			// Seeded from the clock, so each run produces different values.
			Random r = new Random(System.currentTimeMillis());

			for (int i = 0; i < 90; i++) {
				Entry e;

				// The weight value ranges from 190 to 192.
				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 7,
						EntryTypeFactory.TYPE_WEIGHT, 6,
						SystemData.getSystemUnfiledSubType(context).getId(), "",
						190 + r.nextInt(3));
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 7,
						EntryTypeFactory.TYPE_PULSE, 6,
						SystemData.getSystemUnfiledSubType(context).getId(), "", 70 + r
								.nextInt(3));
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 7,
						EntryTypeFactory.TYPE_HBA1C, 6,
						SystemData.getSystemUnfiledSubType(context).getId(), "", 2 + r
								.nextInt(3));
				getEntryDAO().insert(db, ec, e);

				// Systolic is 110 to 119 and diastolic is 70 to 79; BPType.toIntValue combines the
				// pair into the single stored value.
				short bpSystolic = (short) (110 + r.nextInt(10));
				short bpDiastolic = (short) (70 + r.nextInt(10));
				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 7,
						EntryTypeFactory.TYPE_BP, 6,
						SystemData.getSystemUnfiledSubType(context).getId(), "", bp
								.toIntValue(bpSystolic, bpDiastolic));
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 7,
						EntryTypeFactory.TYPE_MEDICATION, 6, 2, "", 3 + r
								.nextInt(10));
				getEntryDAO().insert(db, ec, e);

				// nextInt(8) + 3 + nextDouble gives a glucose value from 3 up to, but not
				// including, 11.
				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 8,
						EntryTypeFactory.TYPE_GLUCOSE, 2,
						SystemData.getSystemUnfiledSubType(context).getId(), "", r.nextInt(8)
								+ 3 + r.nextDouble());
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 8,
						EntryTypeFactory.TYPE_FOOD, 2,
						SystemData.getSystemUnfiledSubType(context).getId(), "", r.nextInt(8)
								+ 15 + r.nextDouble());
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 8,
						EntryTypeFactory.TYPE_MEDICATION, 6, 3, "", 3 + r.nextInt(5));
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 11,
						EntryTypeFactory.TYPE_GLUCOSE, 4,
						SystemData.getSystemUnfiledSubType(context).getId(), "", r.nextInt(8)
								+ 3 + r.nextDouble());
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 17,
						EntryTypeFactory.TYPE_GLUCOSE, 6,
						SystemData.getSystemUnfiledSubType(context).getId(), "", r.nextInt(8)
								+ 3 + r.nextDouble());
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 17,
						EntryTypeFactory.TYPE_FOOD, 6,
						SystemData.getSystemUnfiledSubType(context).getId(), "", r.nextInt(8)
								+ 15 + r.nextDouble());
				getEntryDAO().insert(db, ec, e);

				e = new Entry(-1, c.getTimeInMillis()
						+ (r.nextInt(15) * 60 * 1000) + 1000 * 60 * 60 * 22,
						EntryTypeFactory.TYPE_MEDICATION, 6, 2, "", 3 + r.nextInt(10));
				getEntryDAO().insert(db, ec, e);

				// Calendar.add moves the month and year back as needed when the day goes past the
				// start of a month.
				c.add(Calendar.DAY_OF_YEAR, -1);
			}

			// Either all the sample rows are committed or none are.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void addDatabaseChangeListener(DatabaseChangeListener listener) {
		// Duplicates are not checked, so adding a listener twice means it is called twice.
		listeners.add(listener);
	}

	public static void removeDatabaseChangeListener(
			DatabaseChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies all listeners that a table has changed. This allows all
	 * classes using the database to update themselves if necessary
	 */
	public static void fireTableChanged(String tableName) {
		// Listeners run one after another on the calling thread, and this includes every helper
		// that has not been closed.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onTableChanged(tableName);
		}
	}

	public static void fireTableRowChanged(String tableName, long id) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onTableRowChanged(tableName, id);
		}
	}

	/**
	 * Drops the cached DAO object of the changed table so it is recreated on
	 * next use.
	 */
	@Override
	public void onTableChanged(String tableName) {
		// Only categories, sub_types and reminders are matched here; a change to entries leaves
		// entryDAO and reportingDAO cached.
		if (TABLE_CATEGORIES.equals(tableName)) {
			categoryDAO = null;
		}
		if (TABLE_SUB_TYPES.equals(tableName)) {
			subTypeDAO = null;
		}
		if (TABLE_REMINDERS.equals(tableName)) {
			reminderDAO = null;
		}
	}

	@Override
	public void onTableRowChanged(String tableName, long id) {
		// A row change is handled like a change of the whole table
		this.onTableChanged(tableName);
	}
	
	/**
	 * The cursor is closed before the helper, and each close has its own try so that a failure
	 * with the cursor still lets the helper close; errors are only logged.
	 */
	public static void close(DatabaseHelper dbh, Cursor c){
		try {
			if (c != null) {
				c.close();
			}		
		}
		catch(Exception e){
			Log.e(TAG, "Unexpected error closing cursor", e);
		}
		try {
			if (dbh != null) {
				dbh.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unexpected error closing DatabaseHelper", e);
		}
	}
}
