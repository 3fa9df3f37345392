/*
 * Plain holder of public widget references for one entry form, so code that fills or reads the
 * form can keep them instead of looking each view up again.
 */
package com.eldetec.ontrack;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class ViewHolder {
	public Spinner sprTypes, sprSubTypes, sprCategories;
    public Button btnEditDate, btnEditTime, btnAddSubType, btnAddCategory;
    public EditText edtNote, edtValue, edtValue2;
    public TextView txtReminder, txtUnitOfMeasure;
    
    public LinearLayout llSubTypes;
    public Button btnClearRemove;
}
