/*
 * Loads each entry of one entry type recorded after the start time and turns it into a single line
 * series. In that series x is the time of day in hours and y is the entry's actual value.
 * buildData fills values, maxValue and minValue, and getData, getMaxValue and getMinValue only
 * read those fields, so they hold results only after buildData has run.
 */
package com.eldetec.ontrack.graphs.daily;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldetec.android.graph.LineGraphData;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.ArrayUtil;

import java.util.Calendar;

public class SingleDailyCalculateDataTask extends AbstractCalculateDataTask {

	private float[][] values;
	private float maxValue;
	private float minValue;

    private EntryType entryType;

	public SingleDailyCalculateDataTask(Application application, long startTime, EntryType type) {
		super(application, startTime);
        entryType = type;
	}

	@Override
	public LineGraphData[] getData() {
		LineGraphData[] result = new LineGraphData[1];
		result[0] = new LineGraphData(EntryTypeFactory.getTypeString(entryType.getType()), values);

		return result;
	}

    @Override
    public EntryType getEntryType() {
        return entryType;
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
	protected void buildData() {
        EntryContext ec = new EntryContext(getContext());
        // Starts with 90 rows and grows 40 rows at a time. For example, 95 rows grow the array to
        // 130 at the 91st row, and the trim below then cuts it to 95.
        values = new float[90][2];
		
		// max starts at 0, so it never reports a value below 0. With no rows, min stays at
		// Float.MAX_VALUE.
		maxValue = 0;
		minValue = Float.MAX_VALUE;
		
		Calendar calendar = Calendar.getInstance();
		
		Cursor c = null;

		DatabaseHelper dbh = new DatabaseHelper(getContext());
		
		try
		{
			SQLiteDatabase db = dbh.getReadableDatabase();

			c = db.rawQuery("SELECT entry_time,value FROM entries WHERE entry_time>" + getStartTime() + " AND type_id=" + entryType.getType() + " ORDER BY entry_time", null);
			
			int count = 0;
			
			while (c.move(1))
			{
				long time = c.getLong(0);
				// Stored values are raw longs, and toActualValue converts them with the entry
				// context before they are compared or plotted.
				float val = (float)entryType.toActualValue(ec, c.getLong(1));

                if (val > maxValue) maxValue = val;
				if (val < minValue) minValue = val;
				
				if (count >= values.length)
				{
					values = (float[][]) ArrayUtil.resizeArray(values, values.length+40);
					// Allocates a row for each new slot from count to the end, so the writes below
					// have a row to fill.
					for (int i = count; i < values.length; i++)
					{
						values[i] = new float[2];
					}
				}
				
				// For example, 14:45 gives 14 + 45 / 60 = 14.75.
				calendar.setTimeInMillis(time);
				
				// time of day as fractional hours
				values[count][0] = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f;
				values[count][1] = val;
				
				count++;
			}
			
			if (count > 0)
			{
				if (count - 1 < values.length)	
					values = (float[][]) ArrayUtil.resizeArray(values, count);				
			}
			else
			{
				// With no rows the series is an empty array rather than the 90 padded rows.
				values = new float[0][2];
			}
		}
		finally
		{
			// Runs even if the query or a conversion throws, so the cursor and helper are closed
			// either way.
			if (c != null) c.close();
			dbh.close();
		}
	}
}
