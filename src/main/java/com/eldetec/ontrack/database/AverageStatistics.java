/*
 * Holds four averages (daily, weekly, monthly, three-month) for one statistics type. The values
 * are fixed when constructed and are only read afterwards.
 */
package com.eldetec.ontrack.database;

public class AverageStatistics {
	private int statsType;
	private double daily;
	private double weekly;
	private double monthly;
	private double threeMonth;
	/**
	 * Values are stored exactly as passed, with no rounding or checks.
	 */
	public AverageStatistics(int statsType, double daily, double weekly, double monthly, double threeMonth) {
		this.statsType = statsType;
		this.daily=daily;
		this.weekly=weekly;
		this.monthly=monthly;
		this.threeMonth=threeMonth;
	}
	public int getStatisticsType() { return statsType; }
	public double getDaily() { return daily; }
	public double getWeekly() { return weekly; }
	public double getMonthly() { return monthly; }
	public double getThreeMonth() { return threeMonth; }
}
