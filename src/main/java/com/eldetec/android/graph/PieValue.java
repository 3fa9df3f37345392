/*
 * Holds one pie slice: its size relative to the other slices' total, its Paint colour and its
 * legend label.
 */
package com.eldetec.android.graph;

public class PieValue {
	private double value;
	private int color;
	private String legend;
	
	public PieValue(double value, int color, String legend) {
		this.value = value;
		this.color = color;
		this.legend = legend;
	}
	
	public double getValue() {
		return value;
	}
	
	public int getColor() {
		return color;
	}
	
	public String getLegend() {
		return legend;
	}
}
