/*
 * Runs an editable list screen over a cursor that a subclass supplies, together with the
 * subclass's adapter, name column, delete and update. initialize opens the shared DatabaseHelper
 * before asking for the cursor, and binds the adapter. A tap stores the row id in editId and shows
 * the edit dialog, and the Add menu item shows the add dialog. A long-press offers Delete. Each
 * dialog is built once per id, and onPrepareDialog fills it on every showing. Any successful
 * delete or update requeries the cursor so the list redraws.
 */
package com.eldetec.ontrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.eldetec.ontrack.base.BaseListActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.util.StringUtil;

public abstract class GenericListEditorActivity extends BaseListActivity
{
	/**
	 * These ids go to showDialog. The framework keeps each built dialog per id, so onCreateDialog
	 * runs once per id and onPrepareDialog runs before every showing.
	 */
	private static final int DIALOG_ADD_ITEM 				= 0;
	private static final int DIALOG_EDIT_ITEM 			= 1;
	private static final int DIALOG_ERROR						= 3;

	private static final int MENU_ADD_ITEM 					= 0;
	private static final int MENU_DELETE_ITEM 			= 2;
	
	/**
	 * The extra holds a string resource id. When it is absent or 0, no header text is set.
	 */
	public static final String EXTRA_HEADER_TITLE		= "com.eldetec.ontrack.GenericListEditorActivity.title";

	private SimpleCursorAdapter adapter;
	
	/**
	 * Opened in initialize before getCursor is called, and closed and nulled in onDestroy. It
	 * stays null if initialize never ran.
	 */
	protected DatabaseHelper mdb					= null;

	private String errorMessage;
	
	/**
	 * Row id of the item being edited, or -1 while adding. An item click sets it, preparing the
	 * add dialog resets it, and the OK handler reads it.
	 */
	private long editId						= -1;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getListView().setOnCreateContextMenuListener(this);
		
		Bundle bundle = getIntent().getExtras();

		if(null != bundle && bundle.size() > 0)
		{
			int headerTextId = bundle.getInt(EXTRA_HEADER_TITLE, 0);
			
			if(headerTextId != 0)
			{
				TextView header = (TextView) getLayoutInflater().inflate(R.layout.list_header, null);
		
				header.setText(headerTextId);
			}
		}

		// Custom Load State
		loadBundle(savedInstanceState);
		
		initialize();
	}
	
	public void loadBundle(Bundle savedInstanceState) {}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
  {
		if(mdb != null)
		{
			mdb.close();
			mdb = null;
		}		

		super.onDestroy();
  }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_ADD_ITEM, 0, R.string.add).setIcon(R.drawable.ic_menu_add).setShortcut('1', 'a');
		
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch(item.getItemId())
		{
			case MENU_ADD_ITEM:
				showDialog(DIALOG_ADD_ITEM);
				
				result = true;
				
				break;
				
			default:				
				// Ids not added here go to the base class, so menu items from BaseListActivity
				// still work.
				result = super.onOptionsItemSelected(item);
			
				break;
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// The adapter's cursor is moved to the long-pressed row, and the header title is read from
		// the name column.
		Cursor c = (Cursor)adapter.getItem(info.position);
		
		String title = c.getString(getNameColumnIndex());
		
		menu.setHeaderTitle(title);

		menu.add(0, MENU_DELETE_ITEM, 0, R.string.delete);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
    boolean isHandled = false;
    
    // Get the extra info of the context menu
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

    switch (item.getItemId())
    {
	    case MENU_DELETE_ITEM:
	    	// A cursor adapter reports the row's _id value as its item id, so this is the database
	    	// id that delete receives.
	    	long id = adapter.getItemId(info.position);
	    	
	    	if(delete(id))
	    		refreshDataset();
	    	
	    	isHandled = true;
	    	
	    	break;
    }

    // Stays false for ids not added here, so the framework can pass the selection on.
    return isHandled;
	}
	
	/**
	 * Only a true result from delete or update triggers a requery. A false result leaves the list
	 * as it was.
	 */
	public abstract boolean delete(long id);

	public abstract boolean update(long id, String name);
	
	public abstract Cursor getCursor();
	
	public abstract SimpleCursorAdapter getCustomAdapter(Cursor cursor);
	
	/**
	 * Returns the column index of the name column.
	 * @return An column index / column id.
	 */
	public int getNameColumnIndex()
	{
		// Default case: the name is in cursor column 1. Override this when the query puts the name
		// elsewhere.
		return 1;
	}
	
	public int getDialogEditTitleId()
	{
		return R.string.edit_item;
	}
	
	public int getDialogAddTitleId()
	{
		return R.string.add_item;
	}
	
	/**
	 * One layout serves both add and edit, and only the title and icon depend on id. The OK
	 * handler reads editId when it is clicked, not when the dialog is built, so the cached dialog
	 * works for any item.
	 */
	private Dialog createDialogEditor(int id)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		
		View textEntryView = inflater.inflate(R.layout.simple_item_editor, null);

		final EditText edtName = (EditText)textEntryView.findViewById(R.id.edtName);
		
		// Create the appropriate dialog based on the id passed in...
  	
		int titleId = (id == DIALOG_EDIT_ITEM ? R.string.edit_category : R.string.add_category);
		int iconId = (id == DIALOG_EDIT_ITEM ? R.drawable.ic_menu_edit : R.drawable.ic_menu_add);

		AlertDialog dialog = new AlertDialog.Builder(this)
  			.setIcon(iconId)
  			.setTitle(titleId)
  			.setView(textEntryView)
  			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
  			{
  				public void onClick(DialogInterface dialog, int whichButton)
  				{
  					String newName = edtName.getText().toString();
  					
  					// When adding, editId is -1 here because onPrepareDialog reset it.
  					if(update(editId, newName))
  						refreshDataset();
  				}
  			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
  			{
  				public void onClick(DialogInterface dialog, int whichButton) {}
  			}).create();
		
  		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The error dialog has no name field; each showing takes the current message.
		if(id == DIALOG_ERROR)
		{
			((AlertDialog) dialog).setMessage(errorMessage);
			return;
		}
		
		// The loop finds the list position whose id equals editId and moves the adapter's cursor
		// there to read the name. If no row matches, as with -1, name stays null.
		final EditText edtName = (EditText)dialog.findViewById(R.id.edtName);
		
		String name = null;
		
		for(int i = 0; i < this.getListView().getCount(); i++)
		{
			if(this.getListView().getItemIdAtPosition(i) == editId)
			{
				SimpleCursorAdapter adapter = (SimpleCursorAdapter)this.getListView().getAdapter();
				
				Cursor c = adapter.getCursor();
				
				c.moveToPosition(i);
				
				name = c.getString(this.getNameColumnIndex());
				
				break;
			}
		}
		
		if(id == DIALOG_EDIT_ITEM)
			edtName.setText(name);
		else
		{
			// Clearing both the field and editId means the add dialog's OK always passes -1 to
			// update, even after an earlier edit.
			edtName.setText(null);
			
			editId = -1;
		}			
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case DIALOG_ADD_ITEM:
				dialog = createDialogEditor(DIALOG_ADD_ITEM);

				break;
				
			case DIALOG_EDIT_ITEM:
				dialog = createDialogEditor(DIALOG_EDIT_ITEM);
				break;

			case DIALOG_ERROR:   		
      	AlertDialog errorDialog = new AlertDialog.Builder(this)
      		.setIcon(android.R.drawable.ic_dialog_alert)
      		.setTitle(R.string.entry_save_error_message)
      		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      		{
      			public void onClick(DialogInterface dialog, int whichButton) {}
      		}).create();
      	
      	dialog = errorDialog; 
      	
      	// The message is set at build time only when one exists. Later showings take it from
      	// onPrepareDialog.
      	if(!StringUtil.isEmpty(errorMessage))
      		errorDialog.setMessage(errorMessage);
				
				break;
		}
		
		return dialog;
	}

	/**
	 * Initializes the default viewer.
	 */
	private void initialize()
	{
		mdb = new DatabaseHelper(this);

		Cursor cursor = getCursor();
		
		// A managed cursor follows the activity's lifecycle: it is deactivated on stop, requeried
		// on restart and closed on destroy.
		startManagingCursor(cursor);

		adapter = getCustomAdapter(cursor);
		
		// Bind the data to the list...		
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// editId must be stored before showDialog, because onPrepareDialog reads it to
				// load the name.
				editId = id;
				
				showDialog(DIALOG_EDIT_ITEM);
			}
		});
	}
	
	/**
	 * Both overloads store the message before showDialog, because onPrepareDialog copies
	 * errorMessage into the cached error dialog.
	 */
	protected void showErrorDialog(int messageId)
	{
		errorMessage = getString(messageId);
		
		showDialog(DIALOG_ERROR);
	}
	
	protected void showErrorDialog(String message)
	{
		errorMessage = message;
		
		showDialog(DIALOG_ERROR);
	}
	
	private void refreshDataset()
	{
		// requery returns false when it fails, and the adapter is then not notified.
		if(adapter.getCursor().requery())
		{
			adapter.notifyDataSetChanged();
		}
	}
}
