/*
 * Serializable holder for one computed graph: the line series, plus the minimum and maximum data
 * values used to size the vertical axis. The daily graph screen keeps it across configuration
 * changes.
 */
package com.eldetec.ontrack.graphs;

import com.eldetec.android.graph.LineGraphData;

import java.io.Serializable;

public class GraphInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private LineGraphData[] data;
	private float minValue;
	private float maxValue;
	
	public GraphInfo(LineGraphData[] data, float minValue, float maxValue) {
		super();
		this.data = data;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public LineGraphData[] getData() {
		return data;
	}
	
	public float getMinValue() {
		return minValue;
	}
	
	public float getMaxValue() {
		return maxValue;
	}
	
}
