/*
 * Defines the food entry type, whose value is shown in carbs: its type code, its name resource,
 * checks on the typed value, and UI building, saving and activity-result handling routed through
 * EditableEntryTypeHelper. The value and subtype view IDs given to getUserInterface, save and
 * handleOnActivityResult must be the same pair, because the helper gives the inflated views these
 * IDs and later finds them by them.
 */
package com.eldetec.ontrack.types;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.util.NumberUtil;
import com.eldetec.util.StringUtil;

/**
 * Type of entry corresponding to food entries. The value of the entry is
 * measured in carbs.
 * 
 */
public class FoodType extends BaseType {

    /**
     * Creates an instance of FoodType.
     */
    public FoodType() {
        super();
    }

    @Override
    public int getType() {
        return EntryTypeFactory.TYPE_FOOD;
    }

    @Override
    public int validate(View view) {

        // getStandardUserInterface gave the inflated value field this ID, so this lookup finds the
        // field that getUserInterface built.
        final EditText edtValue = (EditText) view.findViewById(R.id.edtFoodValue);

        String value = edtValue.getText().toString();
        int result = 0;
        // Blank or whitespace-only input gives error_required_value, and non-numeric input gives
        // error_not_numeric_value. Both paths colour the hint with error_hint_color and focus the
        // field, and 0 means valid.
        if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value)) {
            edtValue.setHintTextColor(view.getResources().getColor(R.color.error_hint_color));
            edtValue.requestFocus();
            result = R.string.error_required_value;
        } else if (!NumberUtil.isNumber(value)) {
            edtValue.setHintTextColor(view.getResources().getColor(R.color.error_hint_color));
            edtValue.requestFocus();
            result = R.string.error_not_numeric_value;
        }

        return result;
    }

    /**
     * Same checks as validate(View), but on a bare string with no view side effects; entryContext
     * goes unused.
     */
    public int validate(EntryContext entryContext, String value) {

        int result = 0;
        if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value)) {
            result = R.string.error_required_value;
        } else if (!NumberUtil.isNumber(value)) {
            result = R.string.error_not_numeric_value;
        }

        return result;
    }

    @Override
    public TableRow[] getUserInterface(final Activity activity) {
        return EditableEntryTypeHelper.getStandardUserInterface(activity, this, R.id.edtFoodValue, R.id.sprFoodSubType);
    }

    @Override
    public long save(final DatabaseHelper dbh, final Entry entry, final View valueView, final View subtypeView) {
        return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView, R.id.edtFoodValue, R.id.sprFoodSubType);
    }

    @Override
    public int getNameResourceId() {
        return R.string.food;
    }

    @Override
    public String getMeasurementUnit(EntryContext entryContext) {
        // Always returns the carbs string, with no preference lookup. The helper passes a subtype
        // to the two-argument overload, so that overload decides what the unit label shows.
        return entryContext.getContext().getString(R.string.carbs);
    }

    @Override
    public boolean handleOnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // The subtype spinner reloads only when requestCode equals BASE_ACTIVITY_SUBTYPE plus
        // getType(), here 100 + 1 = 101. That is the code the New button uses for food.
        return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), R.id.sprFoodSubType, requestCode, resultCode, data, this);
    }
}
