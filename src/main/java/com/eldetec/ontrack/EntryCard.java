/*
 * Bundles one entry with its reminder and view holder; a new card starts with an entry timestamped
 * at creation and no reminder.
 */
package com.eldetec.ontrack;

import com.eldetec.ontrack.database.Entry;

public class EntryCard {
	private Entry entry = new Entry();
	private ReminderInfo reminder;
	private ViewHolder viewHolder;
	
	public EntryCard() {
		// The timestamp is the current time in epoch milliseconds.
		entry.setEntryDate(System.currentTimeMillis());
		viewHolder = new ViewHolder();
	}
	
	public Entry getEntry() {
		return entry;
	}
	public void setEntry(Entry entry) {
		this.entry = entry;
	}
	public ReminderInfo getReminder() {
		return reminder;
	}
	public void setReminder(ReminderInfo reminder) {
		this.reminder = reminder;
	}

	public ViewHolder getViewHolder() {
		return viewHolder;
	}

	public void setViewHolder(ViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}	
}
