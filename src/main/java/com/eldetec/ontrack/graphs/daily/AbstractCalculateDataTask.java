/*
 * Base for a graph data calculation. execute runs the subclass's buildData synchronously on the
 * calling thread, and afterwards getData, getMinValue and getMaxValue return the results. The
 * daily graph screen calls it from a background task and reads the getters only after execute
 * returns.
 */
package com.eldetec.ontrack.graphs.daily;

import android.app.Application;
import android.content.Context;

import com.eldetec.android.graph.LineGraphData;
import com.eldetec.ontrack.types.EntryType;

public abstract class AbstractCalculateDataTask {

	private Application application;
	private long startTime;

	public AbstractCalculateDataTask(Application application, long startTime) {
		this.application = application;
		this.startTime = startTime;
	}

	public Context getContext() {
		return application;
	}

	public long getStartTime() {
		return startTime;
	}

	public void execute() {
		buildData();
	}
	
	protected abstract void buildData();
	
	public abstract EntryType getEntryType();

	public abstract LineGraphData[] getData();

	public abstract float getMinValue();
	
	public abstract float getMaxValue();

}
