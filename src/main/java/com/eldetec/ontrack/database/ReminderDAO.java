/*
 * Loads and stores Reminder objects in the reminders table. Every query selects the same column
 * list, and createReminder reads those columns by position, so SELECT_FIELDS and createReminder
 * must change together. save writes only modified reminders: it inserts those with a negative ID,
 * updates the rest, and clears the modified flag afterwards. None of these writes fires a
 * row-changed notification.
 */
package com.eldetec.ontrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ReminderDAO  {

	/**
	 * The position of each column here is the cursor index createReminder reads it from.
	 */
	private static final String SELECT_FIELDS = "_id"+
	",reminder"+
	",reminder_text"+
	",period_time"+
	",period_type"+
	",user_order"+
	",categories"+
	",types"+
	",persistent";
	/**
	 * Sorts by the user's chosen order first, then by name for equal orders.
	 */
	private static final String ORDER_BY_FIELDS = "user_order,reminder";
	
	private DatabaseHelper dbh;

	ReminderDAO(DatabaseHelper dbh) {
		this.dbh = dbh;
	}
	
	/**
	 * Copies the ordered list into an array of the same size, keeping the order.
	 */
	public Reminder[] getReminders() {
		ArrayList<Reminder> alRecs = getReminderList();
		Reminder [] recs = new Reminder[alRecs.size()];
		int count=0;
		for (Reminder rec:alRecs) {
			recs[count++] = rec;
		}
		return recs;
	}
	
	public ArrayList<Reminder> getReminderList() {
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT "+SELECT_FIELDS+" from reminders order by "+ORDER_BY_FIELDS,null);
		try {
			while (c.move(1)) {
				reminders.add(createReminder(c));
			}
		} finally {
			c.close();
		}
		return reminders;
	}

	/**
	 * Returns null when no row has that ID.
	 */
	public Reminder getReminder(long reminderID) {
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT "+SELECT_FIELDS+" from reminders where _id = "+reminderID,null);
		try { 
			if (c.move(1)) {
				return createReminder(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	/**
	 * Delete the reminder (delete by id)
	 */
	public void delete(Reminder reminder) {
		delete(reminder.getId());
	}

	/**
	 * Delete the record identified by the supplied reminder ID
	 */
	public void delete(long reminderID) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Deleting an ID that has no row changes nothing.
		db.delete("reminders","_id="+reminderID,null);
	}

	/**
	 * Save the reminder
	 */
	public void save(Reminder reminder) {
		if (reminder.isModified()) {
			if (reminder.getId() < 0)
				this.insert(dbh.getWritableDatabase(),reminder);
			else
				this.update(dbh.getWritableDatabase(),reminder);
		}
	}

	/**
	 * Sets the generated row ID on the reminder and clears modified, so a second save with no
	 * changes writes nothing.
	 */
	void insert(SQLiteDatabase db, Reminder reminder) {
		ContentValues values = new ContentValues();
		setContentValues(reminder, values);
		long newID = db.insert("reminders", null, values);
		reminder.setId(newID);
		reminder.setModified(false);
	}
	
	private void update(SQLiteDatabase db, Reminder reminder) {
		ContentValues values = new ContentValues();
		setContentValues(reminder, values);
		db.update("reminders",values, "_id="+reminder.getId(), null);
		reminder.setModified(false);
	}
	
	private void setContentValues(Reminder reminder, ContentValues values) {
		values.put("reminder",reminder.getName());
		values.put("reminder_text",reminder.getText());
		values.put("period_time",reminder.getPeriodTime());
		values.put("period_type",reminder.getPeriodType());
		values.put("user_order",reminder.getUserOrder());
		values.put("categories",reminder.getCategories());
		values.put("types",reminder.getTypes());
		// The boolean is stored as 1 or 0, and createReminder reads it back as true only for
		// exactly 1.
		values.put("persistent",(reminder.getPersistent()?1:0));
	}

	/**
	 * Create a reminder from the current position of the cursor supplied
	 */
	private Reminder createReminder(Cursor cur) {
		return new Reminder(
				cur.getLong(0), // ID field
				cur.getString(1), // NAME field
				cur.getString(2), // TEXT field
				cur.getInt(3), // PERIOD_TIME field
				cur.getInt(4), // PERIOD_TYPE field
				cur.getInt(5), // USER_ORDER field
				cur.getString(6), // CATEGORIES field
				cur.getString(7), // TYPES field
				cur.getInt(8) == 1); // PERSISTENT field
	}

}
