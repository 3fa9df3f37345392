/*
 * Calendar helpers: a validity check that forces a calendar to compute its time, a time-of-day
 * reset that also turns leniency off, and a shift of an epoch timestamp by the default time zone's
 * offset. Calling trimTime and then isCalendarValid makes out-of-range fields be reported rather
 * than rolled over.
 */
package com.eldetec.util;

import java.util.Calendar;
import java.util.TimeZone;

// -----------------------------------------------------------------------------
public class DateUtil
// -----------------------------------------------------------------------------
{

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    private DateUtil()
    {
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public static final boolean isCalendarValid(Calendar calendar)
    {
        boolean result = false;
        try
        {
            // This forces the fields to be computed. A non-lenient calendar with an out-of-range
            // field throws IllegalArgumentException here, which leaves the result false. A null
            // calendar is not caught.
            calendar.getTimeInMillis();
            result = true;
        }
        catch (IllegalArgumentException e)
        {

        }
        return result;
    }

    public static final void trimTime(Calendar calendar)
    {
        calendar.setLenient(false);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @SuppressWarnings("deprecation")
	public static long convertLocalTimestamp(long utcTimestamp)
    {
        long adjustedTimestamp = utcTimestamp;

        TimeZone tz = TimeZone.getDefault();

        Calendar c = Calendar.getInstance(tz);
        c.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        // The six-argument set leaves the millisecond field untouched, so it is zeroed separately.
        c.set(Calendar.MILLISECOND, 0);
       
        // Calendar.add takes an int, so the timestamp is added in steps of Integer.MAX_VALUE
        // before the remainder is cast.
        while(adjustedTimestamp > Integer.MAX_VALUE) {
        	c.add(Calendar.MILLISECOND, Integer.MAX_VALUE);
        	adjustedTimestamp -= Integer.MAX_VALUE;
        }
        c.add(Calendar.MILLISECOND, (int)adjustedTimestamp);

        int millis = c.get(Calendar.MILLISECOND);
        millis += c.get(Calendar.SECOND)*1000;
        millis += c.get(Calendar.MINUTE)*60*1000;
        millis += c.get(Calendar.HOUR_OF_DAY)*60*60*1000;

        // The offset is looked up for the local date and time reached, so daylight saving is
        // included; with an offset of +3,600,000 ms the result is utcTimestamp - 3,600,000.
        int offset = tz.getOffset(c.get(Calendar.ERA), c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), millis);

        return ( utcTimestamp - offset );
    }

}
