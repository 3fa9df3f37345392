/*
 * Callbacks told when a whole table, or one row identified by id, changes.
 */
package com.eldetec.ontrack.database;

/*
 * Database change listener
 */
public interface DatabaseChangeListener {
	public void onTableChanged(String table_name);
	public void onTableRowChanged(String table_name, long table_id);
}
