package com.eldetec.android.graph;

/**
 * One named line of a LineGraph: values holds its points as rows {x, y}; name is its legend text.
 */
public class LineGraphData {
	private String name;
	private float[][] values;
	
	public LineGraphData(String name, float[][] values) {
		this.name = name;
		this.values = values;
	}
	
	public String getName() {
		return name;
	}
	
	public float[][] getValues() {
		return values;
	}
}
