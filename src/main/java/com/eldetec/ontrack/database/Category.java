/*
 * Category record with a dirty flag. Each setter marks it modified only when the value actually
 * changes. CategoryDAO.save writes only modified categories, inserting when the id is negative and
 * updating otherwise. After writing, the DAO assigns the id and clears the flag through
 * package-private setters.
 */
package com.eldetec.ontrack.database;

import com.eldetec.util.Identifiable;
import com.eldetec.util.StringUtil;

public class Category implements Identifiable
{
	/**
	 * -1 means not yet stored. CategoryDAO inserts a category whose id is negative and assigns the
	 * new row id.
	 */
	private long id = -1;	
	private String name;
	private boolean isDefault = false;
	
	private boolean modified = false;
	
	/**
	 * -1 means no time is set. getInitialCategory skips a category with both times -1, and treats
	 * an end of -1 as open-ended.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private int userOrder = 0;
	private long lastCategoryId = -1;
	private boolean isUserDefault = false;
	
	/**
	 * DEFAULT Constructor
	 */
	public Category(){
		
	}
	/*
	 * Constructors
	 * 
	 */	
	public Category(
		long id, String name, boolean isDefault, long startTime, 
		long endTime, int userOrder, long lastCategoryId,
		boolean isUserDefault)
	{
		this.id = id;
		this.name = name;
		this.isDefault = isDefault;
		this.startTime = startTime;
		this.endTime = endTime;
		this.userOrder = userOrder;
		this.lastCategoryId = lastCategoryId;
		this.isUserDefault = isUserDefault;
	}
	/**
	 * Constructor used for creating a new category  object
	 * @param name name
	 */
	public Category(String name, boolean isDefault){
		
	    // A new category starts modified, so save inserts it even if no setter is called.
	    this(-1,name,isDefault);
		modified=true;
	}
	/*
	 * Constructor used to create existing category
	 */
	public Category(long id, String name, boolean isDefault)
	{
	    // Loaded categories start unmodified, with no times, order 0 and no last category.
	    this(id,name,isDefault,-1,-1,0,-1,false);
	}
	
	public String getName() {return name;}
	
	public void setName(String name) {
		// The name is compared before assigning, so setting the same name leaves a clean object
		// clean.
		if(!StringUtil.isEqual(this.name, name)){
		    this.name=name;
		    modified=true;
		}
	}
	
	public boolean isDefault() {return isDefault;}
	
	public void setDefault(boolean isDefault) {
		if(this.isDefault != isDefault){
			this.isDefault=isDefault;
			modified=true;
		}
	}

	public boolean isUserDefault() {
		return isUserDefault;
	}
	public void setUserDefault(boolean isUserDefault) {
		if(this.isUserDefault != isUserDefault) {
			this.isUserDefault = isUserDefault;
			modified = true;
		}
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		if(this.startTime != startTime) {
			this.startTime = startTime;
			modified=true;
		}
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		if(this.endTime != endTime) {
			this.endTime = endTime;
			modified = true;
		}
	}
	public int getUserOrder() {
		return userOrder;
	}
	public void setUserOrder(int userOrder) {
		if(this.userOrder != userOrder) {
			this.userOrder = userOrder;
			modified = true;
		}
	}
	public long getLastCategoryId() {
		return lastCategoryId;
	}
	public void setLastCategoryId(long lastCategoryId) {
		if(this.lastCategoryId != lastCategoryId) {
			this.lastCategoryId = lastCategoryId;
			modified = true;
		}
	}
	public long getId() {return id;}
	
	public boolean isModified(){return modified;}
	
	/**
	 * Package-private, so the DAO can clear the flag after writing, or set it to force an insert.
	 */
	void setModified(boolean value){modified=value;}

	void setId(long id){this.id=id;}
	
	public String toString() {return name;}
}
