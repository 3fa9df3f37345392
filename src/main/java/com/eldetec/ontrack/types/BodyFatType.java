/*
 * Body fat entry type that uses BaseType's thousandths storage and formatting. The UI, saving and
 * subtype activity results are delegated to EditableEntryTypeHelper with the body-fat value and
 * subtype view ids. Input is valid only when it is non-blank and numeric.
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

public class BodyFatType extends BaseType {

	@Override
	public int getType() {
		return EntryTypeFactory.TYPE_BODYFAT;
	}
	
	@Override
	public TableRow[] getUserInterface(Activity activity) {  
		return EditableEntryTypeHelper.getStandardUserInterface(activity, this, R.id.edtBodyFatValue, R.id.sprBodyFatSubType);
	}

	@Override
	public long save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView) {
		return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView, 
				R.id.edtBodyFatValue, R.id.sprBodyFatSubType);
	}

	@Override
	public int validate(EntryContext ec, String value) {
		// Returns 0 when valid, otherwise a string resource id. Emptiness is checked first, so ""
		// and "   " report a required value rather than a non-numeric one.
		int result = 0;
		if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value)) {
			result = (R.string.error_required_value);
		}
		else if (!NumberUtil.isNumber(value)) {
			result = (R.string.error_not_numeric_value);
		}
		return result;
	}	
	
	@Override
	public int validate(View view) {
		// Runs the same two checks on the field's text. On error it also colours the hint and
		// moves focus to the field, so the user sees which input is wrong.
		EditText edtValue = (EditText) view.findViewById(R.id.edtBodyFatValue);
		String value = edtValue.getText().toString();
		int result = 0;
		if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value)) {
			edtValue.setHintTextColor((view.getResources().getColor(R.color.error_hint_color)));
			edtValue.requestFocus();
			result = (R.string.error_required_value);
		}
		else if (!NumberUtil.isNumber(value)) {
			edtValue.setHintTextColor((view.getResources().getColor(R.color.error_hint_color)));
			edtValue.requestFocus();
			result = (R.string.error_not_numeric_value);
		}
		return result;
	}

	@Override
	public boolean handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// The subtype spinner id is passed so the helper can update that spinner from the returned
		// result.
		return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), 
				R.id.sprBodyFatSubType, requestCode, resultCode, data, this);
	}

	@Override
	public int getNameResourceId() {
		return R.string.body_fat;
	}
}
