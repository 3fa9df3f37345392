/*
 * Reads and writes rows of the sub_types table through DatabaseHelper, turning each row into a
 * SubType with createSubType, which reads columns by position in the order fixed by SELECT_FIELDS.
 * The list queries sort by ORDER_BY_FIELDS and return arrays that are empty when nothing matches.
 * save picks insert or update from the sign of the id, then clears user_default on the other rows
 * of the same type. delete first moves entries to the default sub-type, so a row with is_default =
 * 1 has to exist.
 */
package com.eldetec.ontrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SubTypeDAO {

	/**
	 * The column order here is the index order createSubType reads, 0 to 6, so adding or moving a
	 * column means changing both.
	 */
	private static final String SELECT_FIELDS;
	private static final String ORDER_BY_FIELDS;
	static {
		StringBuilder buf = new StringBuilder();
		buf.append("_id");
		buf.append(",").append("type_id");
		buf.append(",").append("sub_type");
		buf.append(",").append("is_default");
		buf.append(",").append("unit");
		buf.append(",").append("user_order");
		buf.append(",").append("user_default");
		SELECT_FIELDS = buf.toString();
		// Rows sort by type first, then by the user's chosen position, with the name breaking
		// ties.
		ORDER_BY_FIELDS = "type_id,user_order,sub_type";
	}

	/**
	 * A negative value means not looked up yet. The field is static, so once filled it is shared
	 * by every instance for the life of the class.
	 */
	private static long DEFAULT_SUB_TYPE_ID = -1;
	private DatabaseHelper dbh;

	SubTypeDAO(DatabaseHelper dbh) {
		this.dbh = dbh;
	}

	/**
	 * Get sub-types used within the given date range for the given entry type.
	 * <p>
	 * 
	 * @param type
	 *            the entry type
	 * @param startDate
	 *            start of date range
	 * @param endDate
	 *            end of date range
	 * @return the sub-types
	 */
	public SubType[] getSubTypesUsed(int type, long startDate, long endDate) {
		List<SubType> items = new ArrayList<SubType>();
		// The subquery collects the sub_type_id values of entries of the given type whose
		// entry_time lies between startDate and endDate, with both ends included.
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT DISTINCT "
						+ SELECT_FIELDS
						+ " from sub_types where _id"
						+ " in (select DISTINCT sub_type_id"
						+ " from entries"
						+ " where type_id"
						+ "="
						+ type
						+ " AND entry_time"
						+ ">="
						+ startDate
						+ " and entry_time"
						+ "<="
						+ endDate
						+ ") order by " + ORDER_BY_FIELDS, null);
		try {
			// move(1) steps one row forward from before the first row and returns false after the
			// last, so each row is read once.
			while (c.move(1)) {
				items.add(createSubType(c));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return items.toArray(new SubType[items.size()]);
	}

	public boolean subTypeExists(String name) {
		// The name is bound as an argument, and a null name becomes the text "null" through
		// String.valueOf. The match ignores type_id.
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT _id FROM sub_types WHERE sub_type=?",
				new String[] { String.valueOf(name) });
		try {
			return c.move(1);
		} finally {
			c.close();
		}
	}

	public SubType[] getSubTypes() {
		ArrayList<SubType> subtypes = new ArrayList<SubType>();
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT " + SELECT_FIELDS + " from sub_types"
						+ " order by " + ORDER_BY_FIELDS, null);
		try {
			while (c.move(1)) {
				subtypes.add(createSubType(c));
			}
		} finally {
			c.close();
		}

		return subtypes.toArray(new SubType[subtypes.size()]);
	}

	public SubType[] getSubTypes(int type) {
		ArrayList<SubType> subtypes = new ArrayList<SubType>();
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT " + SELECT_FIELDS + " from sub_types"
						+ " where type_id"
						+ " = " + type + " order by " + ORDER_BY_FIELDS, null);
		try {
			while (c.move(1)) {
				subtypes.add(createSubType(c));
			}
		} finally {
			c.close();
		}

		return subtypes.toArray(new SubType[subtypes.size()]);
	}

	public SubType getSubType(long id) {
		SubType type = null;
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT " + SELECT_FIELDS + " from sub_types"
						+ " where _id = "
						+ id, null);
		try {
			// When no row has that id, the result stays null.
			if (c.move(1)) {
				type = createSubType(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return type;
	}

	public long getDefaultSubTypeId() {
		if (DEFAULT_SUB_TYPE_ID < 0) {
			DEFAULT_SUB_TYPE_ID = getDefaultSubType().getId();
		}

		return DEFAULT_SUB_TYPE_ID;
	}

	public SubType getDefaultSubType() {
		SubType type = null;
		// There is no ORDER BY, so when several rows have is_default = 1, SQLite decides which one
		// comes first; when none does, null is returned.
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT " + SELECT_FIELDS + " from sub_types"
						+ " where is_default"
						+ " = 1", null);
		try {
			if (c.move(1)) {
				type = createSubType(c);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return type;
	}

	public void delete(SubType subType) {
		delete(subType.getId());
	}

	public void delete(long id) {
		// Entries are repointed before the row is removed, so none keep referring to a deleted id.
		dbh.getEntryDAO().updateSubType(id, getDefaultSubTypeId());
		dbh.getWritableDatabase().delete("sub_types",
				"_id=" + id, null);
	}

	public void save(SubType subType) {
		// An unmodified object causes no writes. A negative id marks an object that has never been
		// stored.
		if (subType.isModified()) {
			if (subType.getId() < 0) {
				insert(dbh.getWritableDatabase(), subType);
			} else {
				update(dbh.getWritableDatabase(), subType);
			}

			// If the default type was changed, then unset
			// it for all other sub-types that are of the same type.
			if (subType.isUserDefault()) {
				// This runs after insert, so a new row's id is already set and excluded, leaving
				// the saved row the only one of its type that is flagged.
				dbh.getWritableDatabase()
						.execSQL(
								"UPDATE sub_types"
										+ " SET user_default"
										+ "=0 WHERE _id"
										+ "<>"
										+ subType.getId()
										+ " AND type_id"
										+ "=" + subType.getTypeId());
			}
		}
	}

	void insert(SQLiteDatabase db, SubType subType) {
		ContentValues values = new ContentValues();
		setContentValues(subType, values);
		// SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is stored
		// either way.
		long id = db.insert("sub_types", null, values);
		subType.setId(id);
		subType.setModified(false);
	}

	private void update(SQLiteDatabase db, SubType subType) {
		ContentValues values = new ContentValues();
		setContentValues(subType, values);
		db.update("sub_types", values,
				"_id=" + subType.getId(), null);
		subType.setModified(false);
	}

	/**
	 * _id is never put, so the database assigns it on insert and update leaves it unchanged.
	 * Booleans are stored as 1 or 0.
	 */
	private void setContentValues(SubType subType, ContentValues values) {
		values.put("type_id", subType.getTypeId());
		values.put("sub_type", subType.getName());
		values.put("is_default",
				subType.isDefault() ? 1 : 0);
		values.put("unit", subType.getUnit());
		values.put("user_order",
				subType.getUserOrder());
		values.put("user_default",
				subType.isUserDefault() ? 1 : 0);
	}

	/**
	 * A flag counts as true only when its column holds exactly 1.
	 */
	private SubType createSubType(Cursor c) {
		return new SubType(//
				c.getLong(0), // ID
				c.getInt(1), // Type ID
				c.getString(2), // Sub Type Name
				c.getInt(3) == 1, // Is Default?
				c.getString(4), // Unit
				c.getInt(5), // User Order
				c.getInt(6) == 1); // User Default
	}

}
