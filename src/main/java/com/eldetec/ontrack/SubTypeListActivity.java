/*
 * Lists the subtypes of one entry type in a sortable list, loaded by initializeData into the
 * subtypes list that backs an ArrayAdapter. Tapping a row or the Add action opens SubTypeActivity
 * for a result, and a RESULT_OK answer reloads the list from the database. Dragging reorders the
 * list in memory and renumbers every userOrder. Deleting through the context menu or the list's
 * remove listener removes the row and deletes its record at once. onPause writes back each subtype
 * that reports a modification. A static menu_opened flag drives an overlay menu toggled from the
 * top bar.
 */
package com.eldetec.ontrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.android.widgets.SortableListView;
import com.eldetec.ontrack.base.BaseListActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.Common;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.Collections;

public class SubTypeListActivity extends BaseListActivity {

	/**
	 * Extra holding the entry type id; it is read on create and sent back in the result set by
	 * onBackPressed.
	 */
	public static final String EXTRA_INFO_ENTRY_TYPE = "com.eldetec.ontrack.type";

	private static final int MENU_ADD_ITEM = 0;
	private static final int MENU_DELETE_ITEM = 2;

	/**
	 * Request codes for SubTypeActivity; on RESULT_OK both lead to the same full reload.
	 */
	private static final int ACTIVITY_ADD_SUBTYPE = 0;
	private static final int ACTIVITY_EDIT_SUBTYPE = 1;

	private EntryType entryType = null;
	private ArrayList<SubType> subtypes;
	
	@Override
	protected void onResume() {
		super.onResume();

		CanOne.logState(getString(R.string.canone_state_subtypes_page));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortable_list);

		Bundle extras = getIntent().getExtras();
		
		// entryType is resolved only when extras are non-empty; if the key is absent, -1 is passed
		// to the factory.
		if (extras.size() > 0) {
			int entryTypeId = extras.getInt(EXTRA_INFO_ENTRY_TYPE, -1);
			entryType = EntryTypeFactory.getInstance(entryTypeId);
		}

		((TextView)findViewById(R.id.top_bar_title)).setText(R.string.subtype);
		
		initMenu();
		showHideMenu();
		
		
		findViewById(R.id.v40_add_add_another_btn).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	addAnotherPressed();
		    }
		});
		

		// initialize wires the list listeners, and initializeData then creates subtypes and the
		// adapter, which refreshData, onPause and the listeners all use.
		initialize();
		initializeData();
	}
	
	private void addAnotherPressed() {
		Intent newIntent = new Intent(getApplicationContext(), SubTypeActivity.class);

		// Passes only the type id, so SubTypeActivity finds no subtype id and starts from a blank
		// SubType.
		newIntent.putExtra(SubTypeActivity.EXTRA_INFO_TYPE_ID, entryType.getType());

		startActivityForResult(newIntent, ACTIVITY_ADD_SUBTYPE);
	}

	@Override
	protected void onPause() {
		// save all the changes
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// Persists new userOrder values from drags and any other modification with one helper;
			// removed rows are already deleted in remove and are no longer in the list.
			for (int i = 0; i < subtypes.size(); i++) {
				if (subtypes.get(i).isModified()) {
					dbh.getSubTypeDAO().save(subtypes.get(i));
				}

			}
		} finally {
			dbh.close();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter and listeners drops the list view's references to this activity's
		// callbacks.
		getListView().setAdapter(null);
		((SortableListView) getListView()).setDropListener(null);
		((SortableListView) getListView()).setRemoveListener(null);

		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
 
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// info.position indexes subtypes directly, because the adapter shows the same list in the
		// same order.
		String title = subtypes.get(info.position).getName();
		menu.setHeaderTitle(title);
		menu.add(0, MENU_DELETE_ITEM, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case MENU_DELETE_ITEM:
				remove(info.position);
				return true;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK triggers a reload; any other result code leaves the list as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case ACTIVITY_ADD_SUBTYPE:
					refreshData();
					break;

				case ACTIVITY_EDIT_SUBTYPE:
					refreshData();
					break;

				default:
					break;
			}
		}
	}

	protected void initialize() {
		getListView().setCacheColorHint(0);
		getListView().setOnCreateContextMenuListener(this);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SubTypeListActivity.this, SubTypeActivity.class);
				// Sends the row's stored id and the type id, so SubTypeActivity loads and edits
				// that record.
				intent.putExtra(SubTypeActivity.EXTRA_INFO_SUBTYPE_ID, subtypes.get(position).getId());
				intent.putExtra(SubTypeActivity.EXTRA_INFO_TYPE_ID, entryType.getType());
				startActivityForResult(intent, ACTIVITY_EDIT_SUBTYPE);
			}
		});

		SortableListView.DropListener dropListener = new SortableListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				reorder(from, to);
			}
		};
		((SortableListView) getListView()).setDropListener(dropListener);

		SortableListView.RemoveListener removeListener = new SortableListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// The qualified call reaches the activity's private remove rather than this
				// listener method.
				SubTypeListActivity.this.remove(which);
			}
		};
		((SortableListView) getListView()).setRemoveListener(removeListener);

		Common.checkEditableActivityFirstRun(this);
	}

	protected void refreshData() {


		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			// Clears and refills the same list instance the adapter holds, so notifyDataSetChanged
			// is enough and no new adapter is needed.
			subtypes.clear();
			Collections.addAll(subtypes, dbh.getSubTypeDAO().getSubTypes(entryType.getType()));
			((ArrayAdapter<?>) getListView().getAdapter()).notifyDataSetChanged();
		} finally {
			dbh.close();
		}
	}

	protected void initializeData() {
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			subtypes = new ArrayList<SubType>();
			Collections.addAll(subtypes, dbh.getSubTypeDAO().getSubTypes(entryType.getType()));
			// ArrayAdapter shows each SubType through its toString in the R.id.item text view of
			// each row.
			ArrayAdapter<SubType> adapter = new ArrayAdapter<SubType>(this, R.layout.sortable_disclosure_list_item_light, R.id.item, subtypes);
			getListView().setAdapter(adapter);
		} finally {
			dbh.close();
		}
			
	}

	private void remove(int position) {
		// Leaves the in-memory list before the record is deleted, so onPause will not save it
		// again.
		SubType subtype = subtypes.remove(position);
		DatabaseHelper dbh = new DatabaseHelper(this);
		try {
			dbh.getSubTypeDAO().delete(subtype);
			((ArrayAdapter<?>) getListView().getAdapter()).notifyDataSetChanged();
		} finally {
			dbh.close();
		}
	}

	private void reorder(int from, int to) {
		SubType subtype = subtypes.remove(from);
		// Example: [A,B,C,D] with drop(0,2) removes A to give [B,C,D]; since 2 > 0, to becomes 1
		// and A is inserted there, giving [B,A,C,D].
		if (to > from) {
			to--;
		}
		subtypes.add(to, subtype);
		// Renumbers every row from 0 after each move so that userOrder matches the list order;
		// onPause writes those that report modification.
		for (int i=0; i < subtypes.size(); i++) {
			SubType reorderSubType = subtypes.get(i);
			reorderSubType.setUserOrder(i);
		}
		((ArrayAdapter<?>) getListView().getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Static, so its value outlives a single instance of this activity and showHideMenu in
	 * onCreate restores it.
	 */
	private static boolean menu_opened = false;
	
	protected void showHideMenu() {
		View menu_view = findViewById(R.id.v40_menu);
		if (menu_opened) {
			menu_view.setVisibility(View.VISIBLE);
		} else {
			menu_view.setVisibility(View.GONE);
		}
	}
	
	protected void initMenu() {
		// Listener for menu actions
		android.view.View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View menu_view = findViewById(R.id.v40_menu);
				if ((menu_view != null)) {
					boolean hide_menu = false;
					// The menu button only opens the menu; any other click (the back icon, Add or
					// the background view) does its action and then closes it.
					if (v == findViewById(R.id.top_bar_menu_btn)) {
						menu_opened = true;
					} else {
						if (v == findViewById(R.id.top_bar_icon)) {
							onBackPressed();
						} else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
							addAnotherPressed();
						} 
						hide_menu = true;
						menu_opened = false;
					}
					if ((menu_opened) || (hide_menu)) {
						showHideMenu();
					}
				}
			}
		};
		// Hide 'Separator' views & the unwanted sections of the menu
		View menu_view = findViewById(R.id.v40_menu);
		menu_view.findViewById(R.id.v40_menu_separator_1).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_separator_2).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);
		
		menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_settings).setVisibility(View.GONE);
		
		((Button)menu_view.findViewById(R.id.v40_menu_tools)).setText("Add");
		
		// Set up the listeners
		findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu); // Back button
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu); // Menu button
		menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu); // "Add" button
	}
	
	@Override
	public void onBackPressed() {
		
		final Intent intent = new Intent(); 
		// The result with the type id is set on every back press, even one that only closes the
		// menu.
		intent.putExtra(EXTRA_INFO_ENTRY_TYPE, entryType.getType());

		setResult(RESULT_OK, intent);	
		
		// With the menu open, back just hides it and the activity stays; otherwise the default
		// back handling runs.
		if (menu_opened) {
			menu_opened = false;
			showHideMenu();
		} else {
			super.onBackPressed();
		}
	}
}
