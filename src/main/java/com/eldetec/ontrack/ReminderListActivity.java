/*
 * Shows all reminders in a sortable list where the user can open, add, delete by context menu or
 * removal gesture, and drag to reorder them. The reminders list is the one instance the
 * ArrayAdapter wraps, so each change to it is followed by notifyDataSetChanged. Adding and editing
 * open ReminderActivity for a result and reload from the database on RESULT_OK. Deletions are
 * written to the database at once, while a new order stays in memory until onPause saves each
 * reminder that reports itself modified.
 */
package com.eldetec.ontrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldetec.android.widgets.SortableListView;
import com.eldetec.ontrack.base.BaseListActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Reminder;
import com.eldetec.ontrack.util.Common;

import java.util.ArrayList;
import java.util.Collections;

public class ReminderListActivity extends BaseListActivity {

	private static final int ACTIVITY_ADD_REMINDER = 0;
	private static final int ACTIVITY_EDIT_REMINDER = 1;

	private static final int MENU_ADD_ITEM = 0;
	private static final int MENU_DELETE_ITEM = 2;

	/**
	 * Backing list of the adapter; created in initializeData and afterwards only cleared and
	 * refilled, never replaced, so the adapter keeps seeing it.
	 */
	private ArrayList<Reminder> reminders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortable_list);
		((TextView) findViewById(R.id.top_bar_title))
				.setText(R.string.title_manage_reminders);
		findViewById(R.id.top_bar_menu_btn).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.top_bar_icon))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						onBackPressed();
					}
				});

		findViewById(R.id.v40_add_add_another_btn).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								ReminderActivity.class);
						startActivityForResult(intent, ACTIVITY_ADD_REMINDER);
					}

				});

		// initialize only installs listeners that read reminders later, so it can run before
		// initializeData creates the list.
		initialize();
		initializeData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// Persists changes such as the user order set by reorder; unmodified reminders are
			// skipped.
			for (int i = 0; i < reminders.size(); i++) {
				if (reminders.get(i).isModified())
					dbh.getReminderDAO().save(reminders.get(i));
			}
		} finally {
			dbh.close();
		}
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Detaches the adapter and both drag listeners from the list view before the activity goes
		// away.
		getListView().setAdapter(null);
		((SortableListView) getListView()).setDropListener(null);
		((SortableListView) getListView()).setRemoveListener(null);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The context menu is titled with the pressed reminder's name.
		Reminder item = reminders.get(info.position);
		String title = item.getName();
		menu.setHeaderTitle(title);
		menu.add(0, MENU_DELETE_ITEM, 0, R.string.delete);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_DELETE_ITEM:
			this.remove(info.position);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_OK reloads; ReminderActivity's canceled and deleted codes leave the list as
		// it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_ADD_REMINDER:
				this.refreshData();
				break;
			case ACTIVITY_EDIT_REMINDER:
				this.refreshData();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Initialize the list and refreshes the entries.
	 */
	protected void initialize() {
		getListView().setCacheColorHint(0);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Passes the clicked reminder's id so ReminderActivity loads it for editing.
				Intent intent = new Intent(ReminderListActivity.this,
						ReminderActivity.class);
				intent.putExtra(ReminderActivity.EXTRA_INFO_REMINDER_ID,
						reminders.get(position).getId());
				startActivityForResult(intent, ACTIVITY_EDIT_REMINDER);
			}
		});
		SortableListView.DropListener onDrop = new SortableListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				reorder(from, to);
			}
		};
		((SortableListView) getListView()).setDropListener(onDrop);

		SortableListView.RemoveListener onRemove = new SortableListView.RemoveListener() {

			@Override
			public void remove(int which) {
				ReminderListActivity.this.remove(which);
			}
		};
		((SortableListView) getListView()).setRemoveListener(onRemove);
		Common.checkEditableActivityFirstRun(this);
	}

	/**
	 * Refreshes data.
	 */
	protected void refreshData() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// Refills the same list instance so the adapter set in initializeData stays valid;
			// initializeData must have run first.
			reminders.clear();
			Collections.addAll(reminders, dbh.getReminderDAO().getReminders());
			// refreshes list entries
			((ArrayAdapter<Reminder>) getListView().getAdapter())
					.notifyDataSetChanged();
		} finally {
			dbh.close();
		}
	}

	/**
	 * Initializes data.
	 */
	protected void initializeData() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			reminders = new ArrayList<Reminder>();
			Collections.addAll(reminders, dbh.getReminderDAO().getReminders());
			ArrayAdapter<Reminder> adapter = new ArrayAdapter<Reminder>(this,
					R.layout.sortable_disclosure_list_item_light, R.id.item,
					reminders);
			// refreshes list entries
			getListView().setAdapter(adapter);
		} finally {
			dbh.close();
		}
	}

	private void remove(int which) {
		// Removed from memory first, then deleted in the database; the adapter is notified inside
		// the try so the row disappears at once.
		Reminder r = reminders.remove(which);
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			dbh.getReminderDAO().delete(r);
			((ArrayAdapter<Reminder>) getListView().getAdapter())
					.notifyDataSetChanged();
		} finally {
			dbh.close();
		}
	}

	private void reorder(int from, int to) {
		// to counts positions before the removal: moving from 1 to 4 in five items removes index
		// 1, shifts to down to 3 and inserts there. Every reminder then gets its list position as
		// its user order, which onPause saves.
		Reminder r = reminders.remove(from);
		if (to > from)
			to--;
		reminders.add(to, r);
		for (int i = 0; i < reminders.size(); i++)
			reminders.get(i).setUserOrder(i);
		((ArrayAdapter<Reminder>) getListView().getAdapter())
				.notifyDataSetChanged();
	}
}
