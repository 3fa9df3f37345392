/*
 * Turns entries of one type recorded after the base calendar's time into one graph point per
 * calendar day. x is the day's distance from the base in whole days, and y is either the running
 * mean or the sum of that day's values. buildData reads the rows in time order and fills values,
 * maxValue and minValue, which getData, getMaxValue and getMinValue then return, so buildData must
 * run before them. setMode only takes effect if it is called before buildData.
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
 * Task to calculate graph data as one value per day, either the
 * average or the total of that day's entries
 * 
 */
public class DailyCalculateDataTask extends AbstractCalculateDataTask {

	public static final int MODE_AVERAGE = 0;
	public static final int MODE_TOTAL = 1;
	
	/**
	 * Rows of {day offset, day value}; starts at 30 rows, grows by 20 and is cut to the number of
	 * days found.
	 */
	private float values[][];
	private float maxValue;
	private float minValue;
	private int mode = MODE_AVERAGE;
	private EntryType entryType;

	public DailyCalculateDataTask(Application application,Calendar baseCalendar, EntryType entryType) {
		super(application,baseCalendar);
		this.entryType = entryType;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	@Override
	public EntryType getEntryType() {
		return entryType;
	}
	
	@Override
	protected void buildData() {
		EntryContext ec = new EntryContext(getContext());
		Calendar trimmer = Calendar.getInstance();
		values = new float[30][2];
		// Max starts at 0, so it never reports below 0; min starts at Float.MAX_VALUE so the first
		// finished day lowers it.
		maxValue = 0;
		minValue = Float.MAX_VALUE;
		long baseTimeInMillis = getBaseCalendar().getTimeInMillis();
		Cursor cursor = null;
		DatabaseHelper dbh = new DatabaseHelper(getContext());
		try {
			cursor = dbh.getReadableDatabase().rawQuery("SELECT entry_time,value FROM entries WHERE entry_time>"+baseTimeInMillis+" AND type_id="+entryType.getType()+" ORDER BY entry_time", null);
			// A currentDay of -1 matches no real offset, so the first row always opens a new day;
			// an index of -1 means no day is open yet.
			int currentDay = -1;
			int index = -1;
			int count = 0;
			while (cursor.move(1)) {
				long entryDate = cursor.getLong(0);
				long dbValue = cursor.getLong(1);
				float value = (float) entryType.toActualValue(ec, dbValue);
				
				trimmer.setTimeInMillis(entryDate);
				DateUtil.trimTime(trimmer);
				// Trimmed to the start of its day first, so every entry of one day gets the same
				// offset.
				int day = (int) diffInDays(trimmer.getTimeInMillis(),baseTimeInMillis);
				if (currentDay!=day) {
					// A day's value is final only when the next day begins, so the day just closed
					// is folded into the range here.
					if (index>=0) {
						if (values[index][1]>maxValue) {
							maxValue = values[index][1];
						}
						if (values[index][1]<minValue) {
							minValue = values[index][1];
						}
					}
					index++;
					count = 0;
					currentDay = day;
					if (index >= values.length) {
						values = (float[][]) ArrayUtil.resizeArray(values, values.length + 20);
						// Rows from index up are given fresh two-element arrays after the resize.
						for (int i=index;i<values.length;i++) {
							values[i] = new float[2];
						}
					}
					values[index][0] = currentDay;
				}
				if (mode==MODE_AVERAGE) {
					// Running mean: with count 2 and mean 5, a value of 8 gives (5*2+8)/3 = 6.
					values[index][1] = (values[index][1]*count+value)/(count+1);
				}
				else {
					// Each row starts at 0, so a day's sum needs no reset.
					values[index][1] = values[index][1]+value;
				}
				++count;
			}
			// No rows gives an empty line, with max left at 0 and min at Float.MAX_VALUE.
			if (index<0) {
				values = new float[0][2];
				return;
			}
			// the last day is not followed by a day change, so include it in the range here
			if (values[index][1]>maxValue) {
				maxValue = values[index][1];
			}
			if (values[index][1]<minValue) {
				minValue = values[index][1];
			}
			if (index < values.length) {
				// Cut to the days actually filled: an index of 3 leaves 4 rows.
				values = (float[][]) ArrayUtil.resizeArray(values, index+1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbh.close();
		}
	}

	/**
	 * Rounds to whole days, as a day that the clocks change in has 23 or 25 hours; a trimmed
	 * entry three days after base gives 259200000/86400000 = 3.
	 */
	protected float diffInDays(long millis1,long millis2) {
		return Math.abs(Math.round((millis2 - millis1) / (double) DateUtil.MILLIS_PER_DAY));
	}
	
	@Override
	public LineGraphData[] getData() {
		LineGraphData result[] = new LineGraphData[1];
        result[0] = new LineGraphData(EntryTypeFactory.getTypeString (entryType.getType()),values);
		return result;
	}
	
	@Override
	public float getMaxValue() {
		return maxValue;
	}
	
	@Override
	public float getMinValue() {
		return minValue;
	}
}
