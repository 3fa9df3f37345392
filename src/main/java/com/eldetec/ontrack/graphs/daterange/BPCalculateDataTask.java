/*
 * Loads each blood pressure entry after the base calendar's time and splits it into two series,
 * systolic and diastolic. In both series x is the number of days since the base and y is the
 * component value. Each stored value is converted with toActualValue and split by toShortValues,
 * taking index 0 as systolic and index 1 as diastolic. Min and max span every component of every
 * entry. buildData fills the fields the getters read, so they hold data only after it runs.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldetec.android.graph.LineGraphData;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.BPType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.ArrayUtil;
import com.eldetec.util.DateUtil;

import java.util.Calendar;

public class BPCalculateDataTask extends AbstractCalculateDataTask {
	private float[][] systolic;
	private float[][] diastolic;

	private float maxValue;
	private float minValue;

    public BPCalculateDataTask(Application application, Calendar baseCalendar) {
        super(application, baseCalendar);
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
		LineGraphData[] result = new LineGraphData[2];

		result[0] = new LineGraphData(getContext().getString(R.string.systolic_measurement_name), systolic);
		result[1] = new LineGraphData(getContext().getString(R.string.diastolic_measurement_name), diastolic);

		return result;
	}

    @Override
    public EntryType getEntryType() {
        return EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_BP);
    }

    @Override
	protected void buildData() {
        EntryContext ec = new EntryContext(getContext());
        BPType entryType = (BPType)EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_BP);
        // Both arrays start at 90 rows and grow by 40 in step, so the row count stays the same in
        // both series.
        systolic = new float[90][2];
        diastolic = new float[90][2];
		
		// max starts at 0 and min at Float.MAX_VALUE, which is what an empty result leaves behind.
		maxValue = 0;
		minValue = Float.MAX_VALUE;
		
		long filterTime = getBaseCalendar().getTimeInMillis();
		
		Cursor c = null;

		DatabaseHelper dbh = new DatabaseHelper(getContext());

		try
		{
			SQLiteDatabase db = dbh.getReadableDatabase();

			// Only entries strictly after the base time are read, oldest first, so x values rise.
			c = db.rawQuery("SELECT entry_time,value FROM entries WHERE entry_time>" + filterTime + " AND type_id=" + entryType.getType() + " ORDER BY entry_time", null);
			
			int count = 0;
			
			while (c.move(1))
			{
				long time = c.getLong(0);
				// The actual value is cast to int before being split into its short components.
				int val = (int) entryType.toActualValue(ec, c.getLong(1));
	            
				short[] vals = entryType.toShortValues(val);
				
				for (int k = 0; k < vals.length; k++) {
					if (vals[k] > maxValue) maxValue = vals[k];
					if (vals[k] < minValue) minValue = vals[k];

				}
				
				if (count >= systolic.length)
				{
					systolic = (float[][]) ArrayUtil.resizeArray(systolic, systolic.length+40);
					for (int i = count; i < systolic.length; i++)
					{
						systolic[i] = new float[2];
					}
				}

				if (count >= diastolic.length)
				{
					diastolic = (float[][]) ArrayUtil.resizeArray(diastolic, diastolic.length+40);
					for (int i = count; i < diastolic.length; i++)
					{
						diastolic[i] = new float[2];
					}
				}

				// Both series get the same x. For example, an entry 36 hours after the base gives
				// 1.5.
				systolic[count][0] = diffInDays(time, filterTime); 
				diastolic[count][0] = diffInDays(time, filterTime); 
				systolic[count][1] = vals[0];
				diastolic[count][1] = vals[1];
				count++;
			}
			
			if (count > 0)
			{
				// Trims both arrays to count rows; with no rows, both become empty below.
				if (count - 1 < systolic.length)	
				{
					systolic = (float[][]) ArrayUtil.resizeArray(systolic, count);
					diastolic = (float[][]) ArrayUtil.resizeArray(diastolic, count);
				}				
			}
			else
			{
				systolic = new float[0][2];
				diastolic = new float[0][2];				
			}
		}
		finally
		{
			if (c != null) c.close();
			dbh.close();
		}
	}

    /**
     * Converts both times to fractional days and returns the absolute difference, so the order of
     * the arguments does not change the result.
     */
    protected float diffInDays(long time1, long time2) {
        double divider = DateUtil.MILLIS_PER_DAY;

        double diff = (time1/divider) - (time2/divider);

        return (float)Math.abs(diff);
    }
}
