/*
 * Holds one reminder row in memory and tracks whether it differs from what was loaded, so
 * ReminderDAO.save can skip the write when nothing changed. Setters mark the reminder modified
 * only when the new value differs from the old one. Category and type filters are stored as
 * comma-separated strings. Their parsed arrays are built the first time they are asked for and
 * thrown away whenever the string is replaced. periodTime and periodType together give the repeat
 * interval in milliseconds.
 */
package com.eldetec.ontrack.database;

import com.eldetec.util.DebugUtil;
import com.eldetec.util.Identifiable;
import com.eldetec.util.StringUtil;

public class Reminder implements Identifiable {

	/**
	 * -1 marks a reminder not yet inserted; ReminderDAO.save inserts when the ID is negative.
	 */
	private long id = -1;
	private String name;
	private String text;
	private int periodTime;
	private int periodType;
	public static final int MINUTES_PERIOD_TYPE = 0;
	public static final int HOURS_PERIOD_TYPE = 1;
	public static final int DAYS_PERIOD_TYPE = 2;
	/**
	 * These are the only period codes getInterval accepts; any other value throws.
	 */
	public static final int[] ALL_PERIODS = new int[]{MINUTES_PERIOD_TYPE,HOURS_PERIOD_TYPE,DAYS_PERIOD_TYPE};
	private boolean modified = false;
	private int userOrder = 0;
	private String categories;
	/**
	 * Parsed cache of categories; null means it must be parsed again on the next call.
	 */
	private long [] categoryIDs = null;
	private String types;
	private int [] typeIDs = null;
	private boolean persistent;

	public Reminder() {}
	
	public Reminder(long id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Used when loading from a row; modified keeps its false default.
	 */
	public Reminder(long id, String name, String text, int periodTime, int periodType, int userOrder, String categories, String types, boolean persistent) {
		this.id = id;
		this.name = name;
		this.text = text;
		this.periodTime = periodTime;
		this.periodType = periodType;
		this.userOrder = userOrder;
		this.categories = categories;
		this.types = types;
		this.persistent = persistent;
	}
	
	public int getPeriodTime() {
		return periodTime;
	}
	public void setPeriodTime(int periodTime) {
		if (this.periodTime != periodTime) {
			this.periodTime = periodTime;
			this.modified = true;
		}
	}
	public int getPeriodType() {
		return periodType;
	}
	public void setPeriodType(int periodType) {
		if (this.periodType != periodType) {
			this.periodType = periodType;
			this.modified = true;
		}
	}

	public long getId() {
		return id;
	}

	/**
	 * Unlike the other setters, this does not mark the reminder modified.
	 */
	public void setId(long reminderId) {
		this.id = reminderId;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	
	public int getUserOrder() {
		return userOrder;
	}

	public void setUserOrder(int order) {
		if (order != this.userOrder) {
			this.userOrder = order;
			this.modified = true;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!StringUtil.isEqual(name, this.name)) {
			this.name=name;
			modified = true;
		}
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		if (!StringUtil.isEqual(text, this.text)) {
			this.text = text;
			this.modified = true;
		}
	}

	public boolean getPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		if (persistent != this.persistent) {
			this.persistent = persistent;
			this.modified = true;
		}
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		if (!StringUtil.isEqual(this.categories, categories)) {
			this.categories = categories;
			this.modified = true;
			this.categoryIDs = null;
		}
	}
	
	/**
	 * Splits categories on commas and parses each piece once, keeping the array until
	 * setCategories changes the string. A piece that is not a number is logged and stored as -5,
	 * so the array still has one slot per piece: "3,x,7" gives {3,-5,7}. A piece with a space,
	 * such as " 7", also fails to parse. A null or empty string gives an empty array.
	 */
	public long [] getCategoryIDs() {
		if (categoryIDs != null)
			return categoryIDs;
		if (!StringUtil.isEmpty(categories)) {
			String [] cIDs = categories.split(",");
			categoryIDs = new long[cIDs.length];
			for (int i=0;i<cIDs.length;i++) {
				try {
					categoryIDs[i] = Long.parseLong(cIDs[i]);
				} catch (NumberFormatException e) {
					DebugUtil.debug(this,"Invalid category ID in reminder: '"+cIDs[i]+"'");
					categoryIDs[i] = -5;
				}
			}
		} else {
			categoryIDs = new long[0];
		}
		return categoryIDs;
	}
	
	/**
	 * Returns false whenever no categories are set.
	 */
	public boolean isDefaultCategory(long categoryId) {
		long [] cIDs = getCategoryIDs();
		for (int i=0;i<cIDs.length;i++)
			if (cIDs[i] == categoryId)
				return true;
		return false;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		if (!StringUtil.isEqual(this.types, types)) {
			this.types = types;
			this.modified = true;
			this.typeIDs = null;
		}
	}
	
	/**
	 * Parses the same way as getCategoryIDs, except that a piece that is not a number throws
	 * NumberFormatException and is not replaced.
	 */
	public int [] getTypeIDs() {
		if (typeIDs != null)
			return typeIDs;
		if (!StringUtil.isEmpty(this.types)) {
			String [] tIDs = types.split(",");
			typeIDs = new int[tIDs.length];
			for (int i=0;i<typeIDs.length;i++) {
				typeIDs[i] = Integer.parseInt(tIDs[i]);
			}
		} else {
			typeIDs = new int[0];
		}
		return typeIDs;
	}
	
	public boolean isDefaultType(int typeId) {
		int [] typeIds = getTypeIDs();
		for (int i=0;i<typeIds.length;i++)
			if (typeIds[i] == typeId)
				return true;
		return false;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Return the interval for this reminder, in milliseconds
	 */
	public long getInterval() {
		long timeInMillis = 0;
		// Multiplying by a long literal first keeps the arithmetic in long. For example, 30 days
		// is 30*86400*1000 = 2,592,000,000 ms, which is past the int maximum.
		switch(periodType) {
		case MINUTES_PERIOD_TYPE:
			timeInMillis = (periodTime*60L)*1000; // time is stored in minutes
			break;
		case HOURS_PERIOD_TYPE:
			timeInMillis = (periodTime*3600L)*1000; // time is stored in hours
			break;
		case DAYS_PERIOD_TYPE:
			timeInMillis = (periodTime*86400L)*1000; // time is stored in days
			break;
		default:
			throw new RuntimeException("Invalid period type set for reminder");
		}
		return timeInMillis;
	}
}
