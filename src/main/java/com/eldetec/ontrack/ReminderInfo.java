/*
 * Holds a reminder's time quantity, unit text and insistent flag as a plain mutable value with
 * getters and setters.
 */
package com.eldetec.ontrack;

public class ReminderInfo {
	
	private int reminderTimeQuantity;
	private String reminderUnit;
	private boolean reminderInsistent;
	
	/**
	 * Stores the three values as given, with no range or null checks.
	 */
	public ReminderInfo(int reminderTimeQuantity, String reminderUnit, boolean reminderInsistent) {
		this.reminderTimeQuantity = reminderTimeQuantity;
		this.reminderUnit = reminderUnit;
		this.reminderInsistent = reminderInsistent;
	}
	
	public int getReminderTimeQuantity() {
		return reminderTimeQuantity;
	}
	
	public void setReminderTimeQuantity(int reminderTimeQuantity) {
		this.reminderTimeQuantity = reminderTimeQuantity;
	}
	
	public String getReminderUnit() {
		return reminderUnit;
	}
	
	public void setReminderUnit(String reminderUnit) {
		this.reminderUnit = reminderUnit;
	}
	
	public boolean isReminderInsistent() {
		return reminderInsistent;
	}
	
	public void setReminderInsistent(boolean reminderInsistent) {
		this.reminderInsistent = reminderInsistent;
	}

}
