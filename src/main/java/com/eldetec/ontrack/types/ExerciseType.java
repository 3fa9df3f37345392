/*
 * Defines the exercise entry type: its type code, its name resource, checks on the typed value,
 * and UI building, saving and activity-result handling that all go through
 * EditableEntryTypeHelper. The value and subtype view IDs passed to getUserInterface, save and
 * handleOnActivityResult must match, because the helper gives the inflated views these IDs and
 * later looks them up by them.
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
 * Type of entry corresponding to information about exercise.
 * 
 */
public class ExerciseType extends BaseType {

    /**
     * Creates an instance of ExerciseType.
     */
    public ExerciseType() {
        super();
    }

    @Override
    public int getType() {
        return EntryTypeFactory.TYPE_EXERCISE;
    }

    @Override
    public int validate(View view) {

        // getStandardUserInterface gave the inflated value field this ID, so this finds the field
        // that getUserInterface built.
        final EditText edtValue = (EditText) view.findViewById(R.id.edtExerciseValue);

        String value = edtValue.getText().toString();
        int result = 0;
        // Empty or whitespace-only text gives error_required_value, and text NumberUtil rejects
        // gives error_not_numeric_value. Either way the hint turns the error colour and focus
        // moves to the field. A result of 0 means the value is valid.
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
     * Applies the same checks to a plain string without touching any view; entryContext is not
     * read.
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
        return EditableEntryTypeHelper.getStandardUserInterface(activity, this, R.id.edtExerciseValue, R.id.sprExerciseSubType);
    }

    @Override
    public long save(final DatabaseHelper dbh, final Entry entry, final View valueView, final View subtypeView) {
        return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView, R.id.edtExerciseValue,
                R.id.sprExerciseSubType);
    }

    @Override
    public int getNameResourceId() {
        return R.string.exercise;
    }

    @Override
    public boolean handleOnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // The helper acts on a request code equal to BASE_ACTIVITY_SUBTYPE plus getType(), here
        // 100 + 2 = 102. That is the code the New button uses to start SubTypeListActivity.
        return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), R.id.sprExerciseSubType, requestCode, resultCode,
                data, this);
    }
}
