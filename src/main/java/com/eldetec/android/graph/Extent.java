package com.eldetec.android.graph;

/**
 * Immutable ranges of a graph's axes: x from minX to maxX, y from minY to maxY.
 */
public class Extent {
	private float minX;
	private float minY;
	private float maxX;
	private float maxY;
	
	public Extent(float minX, float minY, float maxX, float maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}
	
	public float getMinX() {
		return minX;
	}
	
	public float getMinY() {
		return minY;
	}
	
	public float getMaxX() {
		return maxX;
	}
	
	public float getMaxY() {
		return maxY;
	}
}
