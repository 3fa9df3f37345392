package com.eldetec.ontrack.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database Access Object class for Category Data
 */
public class CategoryDAO {
	/**
	 * Static cache, shared by all instances; once set, it is not looked up again.
	 */
	private static long DEFAULT_CATEGORY_ID = -1;
	//
	// Predefined list of SELECT fields that can be re-used as needed
	//
	private static final String SELECT_FIELDS;
	private static final String ORDER_BY_FIELDS;
	
	static{		
		StringBuilder sb = new StringBuilder();
		sb.append("_id");
		sb.append(",").append("category");
		sb.append(",").append("is_default");
		sb.append(",").append("start_time");
		sb.append(",").append("end_time");
		sb.append(",").append("user_order");
		sb.append(",").append("last_category_id");
		sb.append(",").append("user_default");
		
		// createCategory reads columns by position, so this order must match its indices 0 to 7.
		SELECT_FIELDS=sb.toString();
		
		ORDER_BY_FIELDS = "user_order"+","+
		                  "category";
	}
	
    private DatabaseHelper dbh;


	CategoryDAO(DatabaseHelper dbh) {
		this.dbh=dbh;
	}
	
	/**
	 * Retrieve a category by Id
	 * @param id category id
	 * @return Category object
	 */
	public Category getCategory(long id){
		Category category=null;
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT "+SELECT_FIELDS+" FROM categories WHERE _id = "+id,null);
		try{
			// Returns null when no row has this id.
			if(c.move(1)) category = createCategory(c);
		}finally{
			if(c!=null) c.close();
		}
		return category;
	}
	
	/*
	 * Get the label that should be used at start of day
	 */
	public Category getInitialCategory(Date date, boolean useUserDefaultIfNeeded) {
		Category[] categories = getCategories();
		
		return getInitialCategory(categories, date, useUserDefaultIfNeeded);
	}
	/**
	 * Returns the first category whose time window contains the time of day of date. If none
	 * matches, it returns the user default only when includeUserDefault is set, otherwise null.
	 */
	public Category getInitialCategory(Category[] categories, Date date, boolean includeUserDefault) {

		/*
		 * This logic assumes there are no duplicate values
		 */
		DateFormat format = android.text.format.DateFormat.getTimeFormat(dbh.getContext());
		// Formatting and parsing again keeps only the time of day, at the precision of the device
		// time format, so the date part is dropped. On a parse error the time stays 0.
		String timeValue = format.format(date);
		long time = 0;
		try
		{
			Date x = format.parse(timeValue);
			time = x.getTime();
		}
		catch (ParseException e)
		{
			Log.e("Category", "Parse Exception of time", e);	
		}
		Category userDefault = null;

		for(int i=0;i<categories.length;i++) {
			long start = categories[i].getStartTime();
			long end = categories[i].getEndTime();
			// Either bound set makes this a windowed category; others are checked only for the
			// user default flag.
			if(start != -1 || end != -1) {
				// Apply window adjustments
				if(end == -1) end = Long.MAX_VALUE; // No end time
				// Example: start 22:00 and end 06:00 match 23:00 through the first test and 05:00
				// through the second.
				if(end < start) {
					// Time wraps around midnight
					if(time>=start || time <=end) {
						// The first match in array order wins, so for overlapping windows the
						// order from getCategories decides.
						return categories[i];
					}
				} else {
					if(time>=start && time<= end) {
						return categories[i];
					}
				}
			}
			if(categories[i].isUserDefault()) {
				// If several are flagged, the last one in the array is kept.
				userDefault = categories[i];
			}
		}
		if(userDefault==null) userDefault = categories[0]; // Default to first. Should never happen
		if(includeUserDefault) {
			return userDefault;
		} else {
			return null;
		}
	}
	public long getDefaultCategoryId(){
		// Only looked up the first time it is needed; a default category is created if none
		// exists.
		if(DEFAULT_CATEGORY_ID<0){
			Category c = getDefaultCategory();
			DEFAULT_CATEGORY_ID = c.getId();
		}
		return DEFAULT_CATEGORY_ID;
	}

	/**
	 * Returns the system default category. If none is found,
	 * create one.
	 * @return Category object
	 */
	public Category getDefaultCategory()
	{
		Category category=null;
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT "+SELECT_FIELDS+" from categories "+
				"where is_default = 1",null);
		try{
			if(c.move(1)) {
				category = createCategory(c);
			}
		}finally{
			if(c!=null) c.close();
		}
		// No row has is_default = 1, so the localized unfiled category is inserted and becomes the
		// default.
		if(category==null) {
			category = SystemData.getSystemUnfiledCategory(dbh.getContext()); // Get Unfiled Localized Category
			category.setModified(true);
			insert(dbh.getWritableDatabase(),category);
		}
		return category;
	}
	public int getCategoryId(String category) {
		// Returns -1 when no category has this name.
		int id = -1;
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT _id from categories "+
				"where category = ?",new String[]{category});
		try {
			if(c.move(1)) {
				id = c.getInt(0);
			}
		} finally {
			if(c != null) c.close();
		}
		return id;
	}
	/**
	 * Retrieves the categories used by entries of the given type within the date range
	 * @return Array of Category objects
	 */
	public Category[] getCategoriesUsed(int statsType, long startDate, long endDate){
		List<Category> items = new ArrayList<Category>();
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT DISTINCT "+SELECT_FIELDS+
				" from categories where _id in "+
				"(select DISTINCT category_id "+
				"from entries where type_id="+statsType+" "+
				"AND entry_time>="+startDate+" and entry_time<="+endDate+") "+
				"order by "+ORDER_BY_FIELDS,null);
		try{
			while(c.move(1)) items.add(createCategory(c));
		}finally{
			if(c!=null) c.close();
		}
		return items.toArray(new Category[items.size()]);
	}
	public Category[] getCategories(){
		List<Category> items = new ArrayList<Category>();
		Cursor c = dbh.getReadableDatabase().rawQuery(
				"SELECT "+SELECT_FIELDS+" from categories order by "+ORDER_BY_FIELDS,null);
		try{
			while(c.move(1)) items.add(createCategory(c));
		}finally{
			if(c!=null) c.close();
		}
		Category[] categories = items.toArray(new Category[items.size()]);
		// Sorting by start time happens only when every category has a start time of 0 or more;
		// otherwise the user order and name order stays.
		boolean time_sortable = true;
		for(int i=0;i<categories.length;i++) {
			if(categories[i].getStartTime() == -1){ time_sortable=false; break;}
		}
		if(time_sortable){
			// Run a simple order bubble sort
			for(int j=1;j<categories.length;j++)
			{
				for(int i=1;i<categories.length-j+1;i++){
					Category c1 = categories[i-1];
					Category c2 = categories[i];
					// Swaps only on strictly greater, so equal start times keep their user order
					// and name order.
					if(c1.getStartTime()>c2.getStartTime()){
						//Needs to be swapped
						categories[i]=c1;
						categories[i-1]=c2;
					}
				}
			}
		}
		return categories;
	}

	/**
	 * Retrieve a list of String representing the category name
	 * @return
	 */
	public String[] getCategoriesAsString(){
		Category[] categories = getCategories();
		String[] items = new String[categories.length];
		for(int i=0;i<categories.length;i++){
			items[i]=categories[i].getName();
		}
		return items;
	}

	/**
	 * Delete a category from the entry data
	 * @param category category
	 */
	public void delete(Category category) {
		delete(category.getId());
    }

    /**
     * Delete category row from the database
     * @param id category Id
     */
    public void delete(long id) {
    	// The default category is never deleted.
    	if(id != getDefaultCategoryId()){
        // Entries are moved to the default category before the row goes, so none point to a
        // missing category.
        dbh.getEntryDAO().updateCategory(id, getDefaultCategoryId());
        dbh.getWritableDatabase().delete("categories", "_id="+id, null);
        DatabaseHelper.fireTableRowChanged("categories", id);
    	}
    }	
     
    /**
     * Saves a category
     * @param category Category
     */
    public void save(Category category) {
		// Unmodified categories are not written.
		if(category.isModified()) {
			if (category.getId() < 0) {
				insert(dbh.getWritableDatabase(), category);
			} else {
				update(dbh.getWritableDatabase(), category);
			}
			// Update all other categories if this one is marked as default
			if(category.isUserDefault()) {
				// Only one row keeps user_default; other Category objects already in memory keep
				// their own flag.
				dbh.getWritableDatabase().execSQL("UPDATE categories SET user_default=0 WHERE _id<>"+category.getId());
			}
		}
	}     

	/**
	 * Inserts an category row into the database
	 */
	void insert(SQLiteDatabase db, Category category)
	{
		ContentValues values = new ContentValues();
		setContentValues(category, values);
		long id = db.insert("categories", null, values);
		// The generated row id replaces -1, so later saves update instead of insert.
		category.setId(id);
		category.setModified(false);
		DatabaseHelper.fireTableRowChanged("categories", id);
	}    
	
	/**
	 * Update an existing category data row
	 * @param category category
	 */
	private void update(SQLiteDatabase db, Category category) {
		ContentValues values = new ContentValues();
		setContentValues(category, values);
		db.update("categories", values, "_id" + "=" + category.getId(), null);
		category.setModified(false);
		DatabaseHelper.fireTableRowChanged("categories", category.getId());
    }
    
    /**
     * Load content values from the object
     * 
     * @param category Category object
     * @param values ContentValues
     */
    private void setContentValues(Category category, ContentValues values) {
    	values.put("category", category.getName());
		values.put("is_default", category.isDefault() ? 1:0);
		values.put("start_time", category.getStartTime());
		values.put("end_time", category.getEndTime());
		values.put("user_order", category.getUserOrder());
		values.put("last_category_id", category.getLastCategoryId());
		values.put("user_default", category.isUserDefault()? 1:0);
    }
    
    /**
     * Convert cursor to Category Object
     * @param c DB cursor
     * @return Category
     */
    private Category createCategory(Cursor c) {
    	// Indices follow the column order of SELECT_FIELDS.
    	long startTime = c.getLong(3);
    	long endTime = c.getLong(4);
    	return new Category(
    			c.getLong(0),c.getString(1),
    			c.getInt(2) == 1, startTime, endTime,
    			c.getInt(5), c.getLong(6), c.getInt(7) == 1);
    }
	

}
