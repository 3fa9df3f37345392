package com.eldetec.ontrack.types;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.SubTypeListActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.util.AddEntryHelper;
import com.eldetec.ontrack.util.Common;
import com.eldetec.util.NumberUtil;
import com.eldetec.util.StringUtil;

import java.util.ArrayList;

/**
 * Helper functions for use by classes implementing editable entry types, so we
 * can more easily keep our code DRY.
 * 
 */
public class EditableEntryTypeHelper {

    /**
     * Used by the other classes in this package to determine the request code
     * they will watch to be notified that it's time to re-load their subtypes.
     */
    public static final int BASE_ACTIVITY_SUBTYPE = 100;

    /**
     * Holds static helpers only, so no instances are made.
     */
    private EditableEntryTypeHelper() {
    }

    /**
     * Validates the given entry value.
     * 
     * @param context
     *            The context we're running in.
     * @param value
     *            The entry value to validate.
     * @return The ID of the error message resource if value is invalid; 0
     *         otherwise.
     */
    public static int validateStandard(final Context context, final String value) {
        // 0 means valid; any other value is a string resource ID for the error message.
        int result = 0;
        // Blank input is checked before the numeric test, so an empty or all-whitespace field
        // reports the "empty" error rather than "not numeric".
        if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value)) {
            result = R.string.error_empty_value;
        } else if (!NumberUtil.isNumber(value)) {
            result = R.string.error_not_numeric_value;
        }
        return result;
    }

    /**
     * Validates the given entry value.
     * 
     * @param type
     *            The type of the entry we are to validate.
     * @param view
     *            View from which we can extract the value and other stuff we
     *            want to validate.
     * @param edtValueId
     *            The ID the parent view uses to identify the EditText view that
     *            contains the value to validate.
     * @param sprSubTypeId
     *            The ID the parent view uses to identify the Spinner that
     *            contains subtype information.
     * @return The ID of the error message resource, if value is invalid; 0
     *         otherwise.
     */
    public static int validateStandard(final EntryType type, final View view, final int edtValueId, final int sprSubTypeId) {
        // first extract the value from the view.
        EditText edtValue = (EditText) view.findViewById(edtValueId);
        // The text is passed on untrimmed, so the numeric check sees any surrounding whitespace.
        String value = edtValue.getText().toString();
        
        // now just call the main routine to validate it.
        return validateStandard(view.getContext(), value);
    }

    /**
     * Saves the standard information in the entry to the database, using the
     * given DatabaseHelper.
     * 
     * @param dbh
     *            A DatabaseHelper to use in reading / writing data to the DB.
     * @param type
     *            The entry type we are to save.
     * @param entry
     *            The entry to update.
     * @param valueView
     *            The view that holds the main entry value (e.g. X mmol/l
     *            blood-glucose).
     * @param subtypeView
     *            The view that holds the subtype (e.g. pre-meal) information.
     * @param edtValueId
     *            The ID the parent view uses to identify the EditText view that
     *            contains the value to validate.
     * @param sprSubTypeId
     *            The ID the parent view uses to identify the Spinner that
     *            contains subtype information.
     * @return The ID of the entry that was saved.
     */
    public static long saveStandard(final DatabaseHelper dbh, final EntryType type, final Entry entry,
            final View valueView, final View subtypeView, final int edtValueId, final int sprSubTypeId) {

        // The entry's type code is set first, so the saved row always carries this type, whichever
        // branch follows.
        entry.setType(type.getType());

        Spinner spinner = (Spinner) subtypeView.findViewById(sprSubTypeId);

        // A GONE spinner means loadSpinner found no subtypes for this type, so the entry falls
        // back to the default subtype.
        if (spinner.getVisibility() == Spinner.GONE) {
            // nothing there to worry about - set to default sub-type.
            entry.setSubTypeId(dbh.getSubTypeDAO().getDefaultSubTypeId());
        } else {
            // get the sub-type out and use it to set entry's subtype
            SubType subtype = (SubType) spinner.getSelectedItem();
            // A visible spinner can still have no selection, for example with an empty adapter;
            // the default subtype is used then too.
            if (subtype != null) {
                entry.setSubTypeId(subtype.getId());
            } else {
                entry.setSubTypeId(dbh.getSubTypeDAO().getDefaultSubTypeId());
            }

        }

        // now get the value and use it to set the entry value.
        EditText edtValue = (EditText) valueView.findViewById(edtValueId);
        // Blood pressure keeps two numbers in one value, joined by a single space; "120" and "80"
        // become "120 80". The second field is always looked up by R.id.edtValue2, whatever
        // edtValueId is.
        if (type.getType() == EntryTypeFactory.TYPE_BP) {

            String bp_val = edtValue.getText().toString() + " ";
            EditText et2 = (EditText) valueView.findViewById(R.id.edtValue2);
            bp_val = bp_val + et2.getText().toString();

            // Built without preferences, so EntryContext loads the default shared preferences if
            // they are needed.
            entry.setValue(new EntryContext(dbh.getContext()), bp_val);

        } else {

            entry.setValue(new EntryContext(dbh.getContext()), edtValue.getText().toString());
        }

        // and finally, save.
        dbh.getEntryDAO().save(entry);

        // The ID is read only after the save, so any ID that the save sets on the entry is
        // returned.
        return entry.getId();
    }

    /**
     * Gets the views that comprise the user interface for this entry. These
     * views are returned as an array of table rows.
     * 
     * @param activity
     *            Activity we need for rendering and resource loading.
     * @param type
     *            The entry type for which we want the interface.
     * @param edtValueId
     *            The ID assigned to the Edit control that displays the entry
     *            value (e.g. 80 in pulse type of "80 bpm").
     * @param sprSubTypeId
     *            The ID assigned to the Spinner that displays subtype
     *            information (e.g. Fasting).
     */
    public static TableRow[] getStandardUserInterface(final Activity activity, final EditableEntryType type, final int edtValueId,
            final int sprSubTypeId) {
        // Inflated with no parent, so its rows can be detached below and handed to the caller's
        // table.
        final TableLayout layout = (TableLayout) activity.getLayoutInflater().inflate(R.layout.entry_standard, null);
        final TextView txtView = (TextView) layout.findViewById(R.id.txtUnitOfMeasure);

        final Spinner subTypeSpinner = (Spinner) layout.findViewById(R.id.sprSubType);
        // This empty adapter stays only when the type has no subtypes; otherwise loadSpinner
        // replaces it with one that holds the subtypes.
        ArrayAdapter<EntryType> subTypesAdapter = new ArrayAdapter<EntryType>(activity, R.layout.ellipsize_spinner_item);
        subTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subTypeSpinner.setAdapter(subTypesAdapter);

        subTypeSpinner.setPromptId(R.string.subtype);

        final TableRow subTypeRow = (TableRow) layout.findViewById(R.id.trowSubType);

        loadSpinner(activity, subTypeRow, subTypeSpinner, type);

        // The layout ID is replaced by a per-type ID so that several types' rows can share one
        // table and each type can find its own spinner through activity.findViewById.
        subTypeSpinner.setId(sprSubTypeId);
        subTypeSpinner.setOnItemSelectedListener(new SubTypeOnItemSelectedListener(activity, type, txtView));
        // adding the tag
        subTypeSpinner.setTag(type);

        // and add the New button, that can be tapped to go to the new subtype
        // UI.
        final Button button = (Button) layout.findViewById(R.id.btnAddSubType);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // the request code is offset by BASE_ACTIVITY_SUBTYPE so the
                // result can be recognized as a subtype change for this type.
                Intent intent = new Intent(activity, SubTypeListActivity.class);
                intent.putExtra("com.eldetec.ontrack.type", type.getType());
                // The request code is BASE_ACTIVITY_SUBTYPE plus the type code; food (1) gives
                // 101. handleOnActivityResult subtracts the base to get the type back.
                activity.startActivityForResult(intent, EditableEntryTypeHelper.BASE_ACTIVITY_SUBTYPE + type.getType());
            }
        });

        // The unit label is optional in the layout, so it is set only when present.
        if (txtView != null) {
            // Initialize txtView with the meaurement unit
            txtView.setText(type.getMeasurementUnit(new EntryContext(activity), (SubType) subTypeSpinner.getSelectedItem()));
        }

        // now the value...
        final EditText edit = (EditText) layout.findViewById(R.id.edtValue);

        // Renamed for the same reason as the spinner; validate and saveStandard look the field up
        // by this per-type ID.
        Common.setNumericKeyboardType(activity, edit, type.getKeyboardType());
        edit.setId(edtValueId);

        // entry title
        final TextView txtViewTitle = (TextView) layout.findViewById(R.id.txtTitle);
        if (txtViewTitle != null) {
            // getTypeString returns a name only after EntryTypeFactory.initialize has run.
            txtViewTitle.setText(EntryTypeFactory.getTypeString(type.getType()));
        }

        ArrayList<TableRow> list = new ArrayList<TableRow>();
        // The loop walks backwards so that removing child i never shifts the children still to be
        // visited. Every child must be a TableRow, or the cast fails.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            TableRow row = (TableRow) layout.getChildAt(i);
            // we iterate backwards, so insert at the front to keep the
            // original order.
            list.add(0, row);
            // Because the activity is creating a new view for every get we need
            // to remove the
            // views from the other one so they don't end up on multiple layouts
            // throwing an exception
            // on the next create.
            layout.removeView(layout.getChildAt(i));
        }

        return list.toArray(new TableRow[list.size()]);
    }

    /**
     * Fills the spinner with the subtypes of the given type. If there are none, both the spinner
     * and its row are set to GONE, which saveStandard reads as "use the default subtype". The
     * first subtype flagged as user default is selected; with none flagged, the adapter's initial
     * selection stays. The database is closed even if the query throws.
     */
    private static void loadSpinner(Activity activity, TableRow subTypeRow, Spinner subTypeSpinner, EntryType type) {
        // load the sub-types; hide the spinner and its row if there are none.
        DatabaseHelper dbh = new DatabaseHelper(activity);
        try {
            SubType[] subtypes = dbh.getSubTypeDAO().getSubTypes(type.getType());
            if (subtypes.length == 0) {
                subTypeSpinner.setVisibility(Spinner.GONE);
                subTypeRow.setVisibility(TableRow.GONE);
            } else {
                ArrayAdapter<SubType> subtypesAdapter = new ArrayAdapter<SubType>(activity, android.R.layout.simple_spinner_item,
                        subtypes);
                subTypeSpinner.setAdapter(subtypesAdapter);
                subtypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (int i = 0; i < subtypes.length; i++) {
                    if (subtypes[i].isUserDefault()) {
                        subTypeSpinner.setSelection(i);
                        break;
                    }
                }
            }
        } finally {
            dbh.close();
        }
    }

    /**
     * Handles the callback from other activities started from the entry add
     * activity, such as a request to add a new sub-type (which would need to
     * refresh the sub-types spinner).
     * 
     * @param activity
     *            Activity that is collecting needed information.
     * @param typeId
     *            The code for the entry type to be saved.
     * @param sprSubTypeId
     *            The ID of the sub type Spinner we are interested in.
     * @param requestCode
     *            The code we use to determine what type of callback this is.
     * @param resultCode
     *            Provides information about the results of the call.
     * @param data
     *            Data that accompanies the callback (if any.)
     * @param type
     *            The entry type on whose behalf we are acting.
     * @return true if we actually did something as a result of the call.
     */
    public static boolean handleOnActivityResult(final Activity activity, final int typeId, final int sprSubTypeId,
            final int requestCode, final int resultCode, final Intent data, final EditableEntryType type) {
        boolean result = false;

        // Same formula as the request code used when the subtype screen is started.
        int reqc = EditableEntryTypeHelper.BASE_ACTIVITY_SUBTYPE + type.getType();

        if (requestCode == reqc) {
            // Scans every row of the form, because more than one type's subtype spinner may be on
            // screen.
            TableLayout table = (TableLayout) activity.findViewById(R.id.tblLayout);
            int row_count = table.getChildCount();
            for (int i = 0; i < row_count; ++i) {
                View row = table.getChildAt(i);
                RelativeLayout subTypeSpinnerMainContainer = (RelativeLayout) row.findViewById(R.id.sprSubTypeMainContainer);
                if (subTypeSpinnerMainContainer != null) {
                    RelativeLayout subTypeSpinnerDirectContainer = (RelativeLayout) subTypeSpinnerMainContainer
                            .findViewById(R.id.sprSubTypeDirectContainer);
                    Spinner subTypeSpinner = (Spinner) subTypeSpinnerDirectContainer.findViewById(R.id.sprSubType);
                    // getStandardUserInterface gives the spinner a per-type ID, so the
                    // R.id.sprSubType lookup can miss. The spinner is then found among the
                    // container's children by exact class, so a Spinner subclass would not match.
                    if (subTypeSpinner == null) {
                        final int child_count = subTypeSpinnerDirectContainer.getChildCount();
                        for (int j = 0; j < child_count; j++) {
                            final View child = subTypeSpinnerDirectContainer.getChildAt(j);
                            if (child.getClass() == Spinner.class) {
                                subTypeSpinner = (Spinner) child;
                            }
                        }

                    }
                    // Only visible spinners tagged with this type are reloaded. A spinner hidden
                    // for having no subtypes stays hidden here.
                    if ((subTypeSpinner.getVisibility() == Spinner.VISIBLE)
                            && (((EditableEntryType) subTypeSpinner.getTag()).getType() == type.getType())) {
                        TableRow subTypeRow = (TableRow) row;
                        loadSpinner(activity, subTypeRow, subTypeSpinner, type);
                    }
                }

            }
        }

        System.out.println("EditableEntry handleOnActivityResult " + requestCode + "   " + reqc);

        // This part runs for every request code, not only this type's. The unit label is found
        // four levels above the spinner, so it depends on how deeply the layout nests the spinner.
        Spinner the_spinner = (Spinner) activity.findViewById(sprSubTypeId);
        ViewParent the_parent_1 = the_spinner.getParent();
        ViewParent the_parent_2 = the_parent_1.getParent();
        ViewParent the_parent_3 = the_parent_2.getParent();
        ViewParent the_parent_4 = the_parent_3.getParent();
        View the_container = (View) the_parent_4;

        TextView the_txtView = (TextView) the_container.findViewById(R.id.txtUnitOfMeasure);
        if (the_txtView != null) {
            // Initialize txtView with the meaurement unit
            the_txtView.setText(type.getMeasurementUnit(new EntryContext(activity), (SubType) the_spinner.getSelectedItem()));
        }

        // Reverses the request-code offset: 101 - 100 = 1, the food type.
        final int requestTypeId = requestCode - BASE_ACTIVITY_SUBTYPE;
        // resultCode and data are not consulted, so the spinner is reloaded whatever the subtype
        // screen returned. true is returned only for this type's request code.
        if (requestTypeId == typeId) {
            final Spinner spinner = (Spinner) activity.findViewById(sprSubTypeId);
            if (spinner != null) {
                DatabaseHelper dbh = new DatabaseHelper(activity);
                try {
                    SubType[] subtypes = dbh.getSubTypeDAO().getSubTypes(typeId);
                    AddEntryHelper.updateSpinnerAdapter(spinner, R.string.subtype, subtypes);
                } finally {
                    dbh.close();
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Listener for the {@link Spinner} listing the {@link SubType}s available
     * to an {@link EntryType}.
     * 
     * <p>
     * {@link SubType}s can have custom measurement units. This listener
     * will show the measurement unit of the selected {@link SubType}.
     * </p>
     * 
     */
    private static class SubTypeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private Context context = null;
        private EntryType type = null;
        private TextView textView = null;

        /**
         * Constructor.
         * 
         * @param context
         *            The Android Context.
         * @param type
         *            The {@link EntryType}.
         * @param textView
         *            The {@link TextView} to be updated with the measurement unit.
         */
        public SubTypeOnItemSelectedListener(final Context context, final EntryType type, final TextView textView) {
            this.context = context;
            this.type = type;
            this.textView = textView;
        }

        /**
         * Will react when the selected item is chosen from the dropdown menu.
         * 
         * @param adapterView
         *            The {@link AdapterView} object that contains all the {@link SubType}
         *            selections.
         * @param view
         *            The {@link View}.
         * @param position
         *            The position of this subtype in the {@link SubType} dropdown menu.
         * @param id
         */
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {

            // get the SubType
            SubType subtype = (SubType) adapterView.getSelectedItem();
            // A selected subtype that belongs to another type is treated as no subtype, so this
            // type's own unit is shown.
            if (subtype != null && subtype.getTypeId() != type.getType()) {
                subtype = null;
            }

            // get the MeasurementUnit of the SubType
            String units = type.getMeasurementUnit(new EntryContext(context), subtype);

            // update text in TextView of MeasureUnit
            textView.setText(units);
        }

        /**
         * Will react when there are no selected items from the dropdown menu
         * by clearing the measurement unit.
         * 
         * @param adapterView
         *            The {@link AdapterView}.
         */
        public void onNothingSelected(final AdapterView<?> adapterView) {
            // With nothing selected, the unit label is cleared.
            textView.setText("");
        }
    }

}
