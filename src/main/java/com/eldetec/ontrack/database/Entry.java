/*
 * Holds one recorded measurement: its time in epoch milliseconds, a type code, category and
 * sub-type ids, a note and a double value. Each setter marks the entry modified only when the new
 * value differs from the old one. Text conversion of the value goes through the EntryType that
 * EntryTypeFactory returns for the type code. setId and setModified are package-private, so only
 * the database package can assign ids or reset the flag.
 */
package com.eldetec.ontrack.database;

import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.Identifiable;
import com.eldetec.util.StringUtil;

public class Entry implements Identifiable {
	/**
	 * -1 means the entry has no stored row yet; the ids for category and sub-type use the same
	 * convention.
	 */
	private long id = -1;
	private long categoryId = -1;
	private long subTypeId = -1;
	private boolean modified = false;
	private long entryDate;
	private int type;

	private String note;
	private double value;

	public Entry() {
	}

	public Entry(long id) {
		this.id = id;
	}

	/**
	 * Fields are assigned directly, so a newly built entry reports isModified as false.
	 */
	public Entry(long id, long entryDate, int statisticsType, long categoryId,
			long subTypeId, String note, double value) {
		this.id = id;
		this.entryDate = entryDate;
		this.type = statisticsType;
		this.categoryId = categoryId;
		this.subTypeId = subTypeId;
		this.note = note;
		this.value = value;
	}

	public long getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(long entryDate) {
		if (this.entryDate != entryDate) {
			this.entryDate = entryDate;
			this.modified = true;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			this.modified = true;
		}
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		if (this.categoryId != categoryId) {
			this.categoryId = categoryId;
			this.modified = true;
		}
	}

	public long getSubTypeId() {
		return subTypeId;
	}

	public void setSubTypeId(long subTypeId) {
		if (this.subTypeId != subTypeId) {
			this.subTypeId = subTypeId;
			this.modified = true;
		}
	}

	public double getValue() {
		return value;
	}

	/**
	 * The type must be set before this call, because the formatter is looked up by type on each
	 * call.
	 */
	public String getFormattedValue(EntryContext ec){
		EntryType entryType = EntryTypeFactory.getInstance(type);	
		return entryType.getFormattedValue(ec, value);
	}
	
	public void setValue(double value) {
		// The comparison is exact, so a NaN value always counts as a change, since NaN != NaN.
		if (this.value != value) {
			this.value = value;
			this.modified = true;
		}
	}

	/**
	 * The text is parsed by the current type's toValue, so setType should come first; the entry is
	 * marked modified only if the parsed number differs.
	 */
	public void setValue(EntryContext ec, String value) {		
		EntryType entryType = EntryTypeFactory.getInstance(type);
		setValue(entryType.toValue(ec, value));
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		if (!StringUtil.isEqual(this.note, note)) {
			this.note = note;
			this.modified = true;
		}
	}

	@Override
	public long getId() {
		return id;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Allows the database package to tag an entry as modified, or to clear the flag, without
	 * changing any field.
	 */
	void setModified(boolean value) {
		this.modified = value;
	}

	void setId(long value) {
		this.id = value;
	}

	@Override
	public String toString() {
		return "Type: " + type + ", Value:" + value;
	}
}
