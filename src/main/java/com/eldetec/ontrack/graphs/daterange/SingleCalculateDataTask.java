/*
 * Turns entries of one type recorded after the base calendar's time into a single line with one
 * point per entry. x is the exact fractional day offset from the base, and y is the converted
 * value. buildData fills values, maxValue and minValue in time order; getData, getMaxValue and
 * getMinValue only return them, so buildData must run first.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.app.Application;
import android.database.Cursor;

import com.eldetec.android.graph.LineGraphData;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.ArrayUtil;
import com.eldetec.util.DateUtil;

import java.util.Calendar;

/**
 * Single line version of calculate data task
 * 
 */
public class SingleCalculateDataTask extends AbstractCalculateDataTask {

	private float values[][];
	private float maxValue;
	private float minValue;
	private EntryType entryType;
	
	public SingleCalculateDataTask(Application application,Calendar baseCalendar,EntryType entryType) {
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
		LineGraphData result[] = new LineGraphData[1];
        result[0] = new LineGraphData(EntryTypeFactory.getTypeString (entryType.getType()),values);
		return result;
	}
	
	@Override
	public EntryType getEntryType() {
		return entryType;
	}

	@Override
	protected void buildData() {
		EntryContext ec = new EntryContext(getContext());
		// Starts at 90 rows and grows by 40 when full.
		values = new float[90][2];
		// Max starts at 0, so all-negative data still reports 0; min keeps Float.MAX_VALUE if no
		// row is read.
		maxValue = 0;
		minValue = Float.MAX_VALUE;
		long baseTimeInMillis = getBaseCalendar().getTimeInMillis();
		Cursor cursor = null;
		DatabaseHelper dbh = new DatabaseHelper(getContext());
		try {
			cursor = dbh.getReadableDatabase().rawQuery("SELECT entry_time,value FROM entries WHERE entry_time>"+baseTimeInMillis+" AND type_id="+entryType.getType()+" ORDER BY entry_time", null);
			int index = 0;
			while (cursor.move(1)) {
				long entryDate = cursor.getLong(0);
				long dbValue = cursor.getLong(1);
				float value = (float) entryType.toActualValue(ec, dbValue);
				if (value>maxValue) {
					maxValue = value;
				}
				if (value<minValue) {
					minValue = value;
				}
				if (index >= values.length) {
					values = (float[][]) ArrayUtil.resizeArray(values, values.length + 40);
					for (int i=index;i<values.length;i++) {
						// Rows from index up are given fresh two-element arrays after the resize.
						values[i] = new float[2];
					}
				}
				// Not rounded: an entry 36 hours after the base gets x = 1.5.
				values[index][0] = diffInDays(entryDate,baseTimeInMillis);
				values[index][1] = value;
				++index;
			}
			// No entries gives an empty line.
			if (index<=0) {
				values = new float[0][2];
				return;
			}
			if (index-1 < values.length) {
				// Cut to the filled rows: 3 entries leave 3 rows.
				values = (float[][]) ArrayUtil.resizeArray(values, index);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbh.close();
		}
	}
	
	/**
	 * Absolute distance in fractional days whichever argument is later, so two instants 36 hours
	 * apart give 1.5.
	 */
	protected float diffInDays(long millis1,long millis2) {
		double divider = DateUtil.MILLIS_PER_DAY;
		double day1 = millis1 / divider;
		double day2 = millis2 / divider;
		return (float) Math.abs(day2 - day1);
	}
}
