/*
 * Contract for entry types the user can enter by hand. An implementation gives a keyboard type,
 * builds its form rows, saves from the value and subtype views, validates text or a whole view,
 * and handles activity results. Validation returns 0 when valid, otherwise a message resource id.
 */
package com.eldetec.ontrack.types;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TableRow;

import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;

public interface EditableEntryType extends EntryType {

	public String       getKeyboardType();
	public TableRow[]   getUserInterface(final Activity activity); 
	public long         save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView);	
    public int          validate(EntryContext ec, String value);
    public int          validate(View view);
    public boolean      handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    
}
