/*
 * Base for tasks that compute graph series for a date range starting at a base calendar. execute
 * runs buildData on the calling thread, after which the min, max, data and entry type getters
 * report its result.
 */
package com.eldetec.ontrack.graphs.daterange;

import android.app.Application;
import android.content.Context;

import com.eldetec.android.graph.LineGraphData;
import com.eldetec.ontrack.types.EntryType;

import java.util.Calendar;

public abstract class AbstractCalculateDataTask {
	private Application application;
	private Calendar baseCalendar;
	
	public AbstractCalculateDataTask(Application application, Calendar baseCalendar)
	{
		this.application = application;
		this.baseCalendar = baseCalendar;
	}
	
	public Context getContext()
	{
		return application;
	}
	
	public Calendar getBaseCalendar()
	{
		// Returns the stored calendar itself, so a caller that changes it changes the task's base.
		return baseCalendar;
	}
	
	public void execute()
	{
		buildData();
	}
	
	protected abstract void buildData();
	
	public abstract float getMinValue();
	public abstract float getMaxValue();	
	public abstract LineGraphData[] getData();
    public abstract EntryType getEntryType();
}
