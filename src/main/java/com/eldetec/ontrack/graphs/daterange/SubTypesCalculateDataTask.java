/*
 * Turns entries of one type recorded after the base calendar's time into one line per sub type,
 * each point placed at its fractional day offset from the base. buildData groups rows by sub type
 * id into a map, creating a SubTypeValues holder the first time an id is seen, and tracks one min
 * and max over all rows. getData then cuts each holder to its filled rows and wraps it as a
 * LineGraphData named after the sub type. getData needs buildData to have run, since the map is
 * created there. Line order follows HashMap iteration, not insertion or id order.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.app.Application;
import android.database.Cursor;

import com.eldetec.android.graph.LineGraphData;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.util.ArrayUtil;
import com.eldetec.util.DateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Task to calculate graph data for entries that can have sub
 * types, each sub type forming its own line
 * 
 */
public class SubTypesCalculateDataTask extends AbstractCalculateDataTask {

	/**
	 * Keyed by sub type id; only ids whose SubType was found in the database get an entry.
	 */
	private HashMap<Long,SubTypeValues> subtypes;
	private float maxValue;
	private float minValue;
	private EntryType entryType;
	
	/**
	 * Points of one sub type; index counts the filled rows of values, which starts at 90 rows.
	 */
	private class SubTypeValues {
		public long id;
		public String name;
		public int index = 0;
		public float values[][];
		public SubTypeValues(long id, String name) {
			values = new float[90][2];
			this.id = id;
			this.name = name;
		}
		/**
		 * Cuts values to its filled rows, or to an empty array when none; a second call keeps the
		 * same length.
		 */
		public void normalize() {
			if (index<=0) {
				values = new float[0][2];
				return;
			}
			if (index-1 < values.length) {
				values = (float[][]) ArrayUtil.resizeArray(values, index);
			}
		}
	}
	
	public SubTypesCalculateDataTask(Application application,Calendar baseCalendar,EntryType entryType) {
		super(application,baseCalendar);
		this.entryType = entryType;
	}
	
	@Override
	public float getMaxValue() {
		return maxValue;
	}
	
	@Override
	public float getMinValue() {
		return minValue;
	}

	@Override
	public LineGraphData[] getData() {
		// One line for each sub type that received at least one row.
		LineGraphData result[] = new LineGraphData[subtypes.size()];
		int index = 0;
		Iterator<SubTypeValues> it = subtypes.values().iterator();
		while (it.hasNext()) {
			SubTypeValues subtype = it.next();
			subtype.normalize();
			result[index] = new LineGraphData(subtype.name,subtype.values);
			++index;
		}
		return result;
	}
	
	@Override
	public EntryType getEntryType() {
		return entryType;
	}

	@Override
	protected void buildData() {
		EntryContext ec = new EntryContext(getContext());
		subtypes = new HashMap<Long,SubTypeValues>();
		maxValue = 0;
		minValue = Float.MAX_VALUE;
		long baseTimeInMillis = getBaseCalendar().getTimeInMillis();
		Cursor cursor = null;
		DatabaseHelper dbh = new DatabaseHelper(getContext());
		try {
			cursor = dbh.getReadableDatabase().rawQuery("SELECT entry_time,value,sub_type_id FROM entries WHERE entry_time>"+baseTimeInMillis+" AND type_id="+entryType.getType()+" ORDER BY entry_time", null);
			while (cursor.move(1)) {
				long entryDate = cursor.getLong(0);
				long dbValue = cursor.getLong(1);
				float value = (float) entryType.toActualValue(ec, dbValue);
				// Updated before the sub type lookup, so the range covers every row of the type
				// and all lines share one scale.
				if (value>maxValue) {
					maxValue = value;
				}
				if (value<minValue) {
					minValue = value;
				}
				long subtypeId = cursor.getLong(2);
				SubTypeValues subtypeValue = subtypes.get(subtypeId);
				if (subtypeValue==null) {
					// When this returns null the row is dropped and the id stays out of the map,
					// so a later row with that id is looked up again.
					subtypeValue = createSubTypeValues(dbh,subtypeId);
					if (subtypeValue==null) {
						continue;
					}
					subtypes.put(subtypeId, subtypeValue);
				}
				// Grows by 40; rows from index up get fresh two-element arrays.
				if (subtypeValue.index >= subtypeValue.values.length) {
					subtypeValue.values = (float[][]) ArrayUtil.resizeArray(subtypeValue.values, subtypeValue.values.length + 40);
					for (int i=subtypeValue.index;i<subtypeValue.values.length;i++) {
						subtypeValue.values[i] = new float[2];
					}
				}
				// Exact fractional offset, not rounded to whole days.
				subtypeValue.values[subtypeValue.index][0] = diffInDays(entryDate,baseTimeInMillis);
				subtypeValue.values[subtypeValue.index][1] = value;
				++subtypeValue.index;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbh.close();
		}
	}
	
	private SubTypeValues createSubTypeValues(DatabaseHelper dbh,long subtypeId) {
		// Returns null when the DAO finds no sub type, which the caller treats as a reason to skip
		// the row.
		SubType subtype = dbh.getSubTypeDAO().getSubType(subtypeId);
		if (subtype==null) {
			return null;
		}
		return new SubTypeValues(subtypeId,subtype.getName());
	}
	
	/**
	 * Distance in fractional days regardless of order: 12 hours either side of the base gives 0.5.
	 */
	protected float diffInDays(long millis1,long millis2) {
		double divider = DateUtil.MILLIS_PER_DAY;
		double day1 = millis1 / divider;
		double day2 = millis2 / divider;
		return (float) Math.abs(day2 - day1);
	}
}
