/*
 * Holds one sub type row in memory. Its setters raise a modified flag only when a value really
 * changes, so saving code can tell whether a write is needed. An id of -1 marks a sub type that
 * has not been saved yet.
 */
package com.eldetec.ontrack.database;

import com.eldetec.util.Identifiable;
import com.eldetec.util.StringUtil;

public class SubType implements Identifiable {

	private long id = -1;
	/**
	 * Stays -1 until a type is given through a constructor or setTypeId.
	 */
	private int typeId = -1;
	private String name;
	private boolean isDefault = false;
	private boolean isUserDefault = false;
	private String unit = null;
	private int userOrder = 0;
	private boolean modified = false;
	
	public SubType() {}
	
	public SubType(long subTypeId, int typeId, String name, boolean isDefault, String unit, int userOrder, boolean isUserDefault) {
		this.id = subTypeId;
		this.typeId = typeId;
		this.name = name;
		this.isDefault = isDefault;
		this.unit = unit;
		this.userOrder = userOrder;
		this.isUserDefault = isUserDefault;
	}
	
	/**
	 * Creates an unsaved sub type and marks it modified so its first save writes it. The other
	 * constructors leave modified false.
	 */
	public SubType(int typeId, String name, boolean isDefault) {
		this(-1,typeId,name,isDefault);
		this.modified = true;
	}

	public SubType(long subTypeId, int typeId, String name, boolean isDefault) {
		this(subTypeId,typeId,name,isDefault,null,0,false);
	}
	
	public long getId() {
		return id;
	}
	
	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		if (this.typeId != typeId) {
			this.typeId = typeId;
			this.modified = true;
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		if (!StringUtil.isEqual(this.name, name)) {
			this.name = name;
			this.modified = true;
		}
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		if (this.isDefault != isDefault) {
			this.isDefault = isDefault;
			this.modified = true;
		}
	}
	
	public boolean isUserDefault() {
		return isUserDefault;
	}

	public void setUserDefault(boolean isUserDefault) {
		if (this.isUserDefault != isUserDefault) {
			this.isUserDefault = isUserDefault;
			this.modified = true;
		}
	}

	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		if (!StringUtil.isEqual(this.unit, unit)) {
			this.unit = unit;
			this.modified = true;
		}
	}
	
	public int getUserOrder() {
		return userOrder;
	}
	
	public void setUserOrder(int order) {
		if (this.userOrder != order) {
			this.userOrder = order;
			this.modified = true;
		}
	}
	
	public boolean isModified() {
		return modified;
	}
	
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Package-private like setId, so only code in this package can clear the flag or set the
	 * generated ID after a write.
	 */
	void setModified(boolean flag) {
		this.modified = flag;
	}
	
	void setId(long newID) {
		this.id = newID;
	}
}
