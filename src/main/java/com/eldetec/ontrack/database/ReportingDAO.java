/*
 * Builds the cursor for a log book: entries of one type and one sub type with entry_time from
 * jFrom up to but not including jTo, newest first. The caller must close the returned cursor.
 */
package com.eldetec.ontrack.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ReportingDAO {

	private DatabaseHelper dbh;

	ReportingDAO(DatabaseHelper dbh) {
		this.dbh = dbh;
	}
	
	public Cursor getLogBookCursor(int entryType, long subType, long jFrom,
			long jTo) {
		String sWhereClause = "e.type_id="+entryType;
		sWhereClause += " AND e.sub_type_id="+subType;
		String sDateClause = " AND e.entry_time>="+jFrom;
		sDateClause += " AND e.entry_time<"+jTo;
		SQLiteDatabase db = dbh.getReadableDatabase();
		// The joins leave out any entry whose category or sub type row is missing, and value comes
		// back in stored form.
		return db.rawQuery("SELECT e._id,e.entry_time,e.type_id,e.sub_type_id,c._id"+
				",e.value"+
				" FROM entries e,categories c,sub_types s "+
				" WHERE "+sWhereClause+
				" AND e.category_id=c._id"+
				" AND e.sub_type_id=s._id"+
				sDateClause+
				" ORDER BY e.entry_time DESC, e._id",null);
	}
}
