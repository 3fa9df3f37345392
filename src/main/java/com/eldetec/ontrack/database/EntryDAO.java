/*
 * Reads and writes rows of the entries table through the SQLite database from the shared
 * DatabaseHelper, converting between the long kept in the value column and the double value
 * callers work with. Values read go through getActualValue and values written go through
 * getStoredValue, and both hand the work to the EntryType that EntryTypeFactory returns for the
 * row's type_id. Saving looks at the entry's modified flag and its ID: a negative ID means insert,
 * anything else means update. Single-row insert, update and delete then report the row ID through
 * DatabaseHelper.fireTableRowChanged.
 */
package com.eldetec.ontrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;
import com.eldetec.util.DateUtil;
import com.eldetec.util.DebugUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EntryDAO {
	
	private DatabaseHelper dbh;
	
	EntryDAO(DatabaseHelper dbh) {
		this.dbh = dbh;
	}
	
	/**
	 * Returns the EntryType for each distinct type_id among entries with entry_time in the
	 * half-open range from jFrom inclusive to jTo exclusive. There is no ORDER BY, so the list
	 * follows whatever order SQLite returns for DISTINCT.
	 */
	public ArrayList<EntryType> getEntryTypesUsed(long jFrom, long jTo) {
		ArrayList<EntryType> entryTypes = new ArrayList<EntryType>();
		
		String sWhereFrom = " WHERE entry_time>=" + jFrom;
		String sWhereTo = " AND entry_time<" + jTo;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT DISTINCT type_id FROM entries" + sWhereFrom + sWhereTo,null);
		try {
			// move(1) steps one row forward from the position before the first row, so the loop
			// visits every row and stops after the last one.
			while (c.move(1)) {
				entryTypes.add(EntryTypeFactory.getInstance(c.getInt(0)));
			}
		} finally {
			c.close();
		}
		return entryTypes;
	}
	
	/**
	 * The caller owns the returned cursor and must close it. Each entry is joined to its category
	 * and sub type text, so an entry whose category_id or sub_type_id matches no row is left out.
	 * The value column comes back in stored form and is not converted here. Rows come newest
	 * first, and _id breaks ties on equal times.
	 */
	public Cursor getExportCursor(long jFrom, long jTo) {
		String sWhereFrom = " AND e.entry_time>=" + jFrom;
		String sWhereTo = " AND e.entry_time<"+jTo;
		SQLiteDatabase db = dbh.getReadableDatabase();
		return db.rawQuery("SELECT e._id,e.entry_time,e.type_id,s.sub_type,c.category,e.value,e.note"+
				" FROM entries e,categories c,sub_types s "+
				" WHERE "+
				" e.category_id=c._id AND"+
				" e.sub_type_id=s._id"+
				sWhereFrom+sWhereTo+
				" ORDER BY e.entry_time DESC, e._id",null);
		
	}

	/**
	 * Counts entries of one type with entry_time at or after fromDate whose converted value lies
	 * between the bounds. The filter runs in Java because the bounds are in converted units while
	 * the column holds stored values. With bounds 70 and 180, a value of exactly 70 counts only
	 * when inclusive is true.
	 */
	public long getEntryCountInRange(int entryType, double lowValue, double highValue, long fromDate, boolean inclusive) {
		EntryContext ec = new EntryContext(dbh.getContext());
		GlucoseType glAttr = (GlucoseType)EntryTypeFactory.getInstance(entryType);
		int count = 0;
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT value FROM entries"
				+ " WHERE type_id = " + entryType + " AND entry_time >= " + fromDate,null);
		while (c != null && c.moveToNext()) {
			double lVal = getActualValue(ec,entryType,c.getLong(0));
			if (inclusive) {
				if (lVal >= lowValue && lVal <= highValue)
					count++;
			} else {
				if (lVal > lowValue && lVal < highValue)
					count++;
			}
		}
		if (c != null)
			c.close();
		return count;
		
	}

	/**
	 * The query must return these columns in order: id, entry time, type id, category id, sub type
	 * id, value, note. Column 5 is converted using the type in column 2. Any exception is logged
	 * and the rows read so far are returned, so a failure gives a partial or empty list instead of
	 * an error.
	 */
	public ArrayList<Entry> getDisplayableEntries(String queryString) {
		EntryContext ec = new EntryContext(dbh.getContext());
		Cursor cur = null;
		ArrayList<Entry> alRecs = new ArrayList<Entry>();
		SQLiteDatabase db;
		try {
			db = dbh.getReadableDatabase();
			cur = db.rawQuery(queryString,null);
			while (cur.move(1)) {
				Entry entry = new Entry(
						cur.getLong(0),
						cur.getLong(1),
						cur.getInt(2),
						cur.getLong(3),
						cur.getLong(4),
						cur.getString(6),
						getActualValue(ec,cur.getInt(2),cur.getLong(5)));
				alRecs.add(entry);
			}
		} catch(Exception e) {
			DebugUtil.debug(EntryDAO.this,"Unexpected error loading entries",e);
		} finally {
			if (cur != null)
				cur.close();
		}
		return alRecs;
	}

	/**
	 * Removes every entry whose entry_time is strictly before cutoffDate. Unlike delete(long), it
	 * fires no row-changed notification.
	 */
	public void deleteRecords(long cutoffDate) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		String sql = "delete from entries where entry_time<"+cutoffDate;
		db.execSQL(sql);
	}

	public boolean isEmpty() {
		// Probes for one _id with limit 1 instead of counting the whole table.
		String sql = "select (select _id from entries limit 1) is not null;";
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.rawQuery(sql,null);
		try {
			if (c.move(1)) {
				String sVal = c.getString(0);
				return "0".equals(sVal); // select(blah) is not null returns a 0 if it IS null
			}
			// A result with no rows at all is also reported as empty.
			return true;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns null when no row has that ID. The new Entry is marked unmodified, so a following
	 * save writes nothing unless a setter changes it.
	 */
	public Entry getEntry(long entryID) {
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT _id,entry_time,type_id,category_id,sub_type_id,note,value"
				+" from entries where _id="+entryID,null);
		Entry entry = null;
		try {
			if (cur.move(1)) {
				entry = new Entry(
						cur.getInt(0),
						cur.getLong(1),
						cur.getInt(2),
						cur.getLong(3),
						cur.getLong(4),
						cur.getString(5),
						getActualValue(new EntryContext(dbh.getContext()),cur.getInt(2),cur.getLong(6)));
				entry.setModified(false);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return entry;
	}

	/**
	 * Returns whether a write happened. A negative ID marks an entry that is not yet in the table,
	 * so it is inserted and gets the new row ID; any other ID updates that row.
	 */
	public boolean save(Entry entry) {
		EntryContext ec = new EntryContext(dbh.getContext());
		if (entry.isModified()) {
			if (entry.getId() < 0) {
				this.insert(dbh.getWritableDatabase(),ec, entry);
			} else {
				this.update(dbh.getWritableDatabase(),ec, entry);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reassigns every entry in one category to another. No row-changed notification is fired.
	 */
	public void updateCategory(long oldCategoryID, long newCategoryID) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.execSQL("UPDATE entries SET category_id="+newCategoryID+" WHERE category_id="+oldCategoryID);
	}

	/**
	 * Reassigns every entry from one sub type to another, also with no notification.
	 */
	public void updateSubType(long oldSubTypeID, long newSubTypeID) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.execSQL("UPDATE entries SET sub_type_id="+newSubTypeID+" WHERE sub_type_id="+oldSubTypeID);
	}
	
	/**
	 * Delete the entry (delete by ID)
	 */
	public void delete(Entry entry) {
		delete(entry.getId());
	}
	
	/**
	 * Delete the record identified by the specified entry ID
	 */
	public void delete(long entryID) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.delete("entries","_id="+entryID,null);
		// Listeners get the ID even when no row matched it.
		DatabaseHelper.fireTableRowChanged("entries",entryID);
	}

	/**
	 * Return the average statistics for today, the last 7 days, the last month
	 * and the last three months
	 */
	public AverageStatistics getAverages(int entryType) {
		// Each window starts further back than the last. The day window starts at today as trimmed
		// by DateUtil.trimTime. The week starts six days earlier, which makes seven calendar days
		// with today. The month starts one month before the week start, and the three-month window
		// starts two more months back. If today is the 20th, the starts are the 20th, the 14th,
		// the 14th of last month, and the 14th three months ago.
		EntryContext ec = new EntryContext(dbh.getContext());
		Calendar pastCal = Calendar.getInstance();
		DateUtil.trimTime(pastCal);
		double day = getAverageForPeriod(ec,entryType, pastCal.getTime());
		pastCal.add(Calendar.DAY_OF_YEAR, -6);
		double week = getAverageForPeriod(ec,entryType, pastCal.getTime());
		Calendar fromCal = Calendar.getInstance();
		fromCal.setTime(pastCal.getTime());
		fromCal.add(Calendar.MONTH,-1);
		double month = getAverageForPeriod(ec,entryType,fromCal.getTime());
		fromCal.add(Calendar.MONTH,-2);
		double threeMon = getAverageForPeriod(ec,entryType,fromCal.getTime());
		
		return new AverageStatistics(entryType,day,week,month,threeMon);
	}

	/**
	 * Return the computed average for the period starting with the date supplied
	 * and continuing up until now.
	 */
	private double getAverageForPeriod(EntryContext ec, int entryType, Date starting) {
		double average = 0.0;
		SQLiteDatabase db = dbh.getReadableDatabase();
		// Glucose values are converted one by one and the converted values are averaged in Java.
		// Other types let SQLite average the stored column and convert only that one result.
		if (entryType == EntryTypeFactory.TYPE_GLUCOSE) {
			// average the converted values one by one
			int uValCount = 0; // number of values
			double uValTotal = 0.0; // sum of values
			Cursor c = db.rawQuery("SELECT value FROM entries WHERE type_id = "+entryType+" AND "+
							"entry_time > "+starting.getTime(),null);
			try {
				while (c != null && c.moveToNext()) {
					double val = getActualValue(ec,entryType,c.getLong(0));
					uValTotal += val;
					uValCount++;
				}
			} finally {
				if (c != null)
					c.close();
			}
			// now calculated the values we need
			if (uValCount > 0) {
				average = uValTotal/(double)uValCount;
			}
		} else {
			Cursor c = db.rawQuery("SELECT avg(value) FROM entries WHERE type_id = "+entryType+" AND "+
					"entry_time > "+starting.getTime(),null);
			try {
				if (c != null && c.moveToFirst()) {
					average = getActualValue(ec,entryType,c.getLong(0));
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
		return average;
	}

	/**
	 * Sets the generated row ID on the entry and clears modified, so a second save does not insert
	 * again.
	 */
	void insert(SQLiteDatabase db, EntryContext ec,Entry entry) {
		ContentValues values = new ContentValues();
		setContentValues(ec,entry,values);
		long newID = db.insert("entries", null, values);
		entry.setId(newID);
		entry.setModified(false);
		DatabaseHelper.fireTableRowChanged("entries",newID);
	}

	/**
	 * Clears modified after writing, so save returns false until the entry changes again.
	 */
	void update(SQLiteDatabase db, EntryContext ec, Entry entry) {
		ContentValues values = new ContentValues();
		setContentValues(ec,entry,values);
		db.update("entries",values, "_id="+entry.getId(), null);
		entry.setModified(false);
		DatabaseHelper.fireTableRowChanged("entries",entry.getId());
	}
	
	/**
	 * A negative category or sub type ID is first replaced on the entry itself by the default from
	 * the matching DAO, so the entry and the written row match afterwards.
	 */
	private void setContentValues(EntryContext ec, Entry entry, ContentValues values) {
		values.put("entry_time", entry.getEntryDate());
		values.put("type_id", entry.getType());
		if (entry.getCategoryId() < 0)
			entry.setCategoryId(dbh.getCategoryDAO().getDefaultCategory().getId());
		values.put("category_id", entry.getCategoryId());
		if (entry.getSubTypeId() < 0)
			entry.setSubTypeId(dbh.getSubTypeDAO().getDefaultSubType().getId());
		values.put("sub_type_id", entry.getSubTypeId());
		values.put("note", entry.getNote());
		values.put("value", getStoredValue(ec,entry.getType(), entry.getValue()));
	}
	
	/**
	 * The conversion depends on both the entry type and the EntryContext built from the helper's
	 * context.
	 */
	public double getActualValue(EntryContext ec,int entryType, long storedValue) {
		EntryType et = EntryTypeFactory.getInstance(entryType);
		return et.toActualValue(ec,storedValue);
	}
	
	public long getStoredValue(EntryContext ec, int entryType, double actualValue) {
		EntryType et = EntryTypeFactory.getInstance(entryType);
		return et.toStoredValue(ec,actualValue);
	}

}
