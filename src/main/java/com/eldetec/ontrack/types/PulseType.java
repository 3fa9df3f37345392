/*
 * Binds the pulse entry type to its own value field and subtype spinner ids, fixes its unit label,
 * and validates the entered text before saving. getType supplies the pulse code that
 * EntryTypeFactory defines. Any entry behaviour not declared here comes from BaseType.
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
 * Type implementation for the health type pulse.
 *
 */
public class PulseType extends BaseType {
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getType()
	 */
	@Override
	public int getType() {
		return EntryTypeFactory.TYPE_PULSE;
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec) {
		// Returns the R.string.bpm text without reading any preference, so pulse always shows a
		// single fixed unit.
		return ec.getContext().getString(R.string.bpm);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#getUserInterface(android.app.Activity)
	 */
	@Override
	public TableRow[] getUserInterface(Activity activity) {
		// These ids match those used by save and validate, so the widgets built here are the ones
		// later read and checked.
		return EditableEntryTypeHelper.getStandardUserInterface(activity, this, 
			R.id.edtPulseValue, R.id.sprPulseSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#save(com.eldetec.ontrack.database.DatabaseHelper, com.eldetec.ontrack.database.Entry, android.view.View, android.view.View)
	 */
	@Override
	public long save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView) {
		return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView,
			R.id.edtPulseValue, R.id.sprPulseSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#validate(com.eldetec.ontrack.types.EntryContext, java.lang.String)
	 */
	@Override
	public int validate(EntryContext ec, String value) {
		// Returns a string resource id for the first failing check, or 0 when the text is
		// non-blank and numeric; blankness is tested first.
		if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value))
			return R.string.error_required_value;
		if (!NumberUtil.isNumber(value))
			return R.string.error_not_numeric_value;
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#validate(android.view.View)
	 */
	@Override
	public int validate(View view) {
		EditText edtValue = (EditText)view.findViewById(R.id.edtPulseValue);
		String value = edtValue.getText().toString();
		// On failure the hint is recoloured and the field takes focus, then the same error id as
		// the string overload is returned.
		if (StringUtil.isEmpty(value) || StringUtil.isWhitespace(value)) {
			edtValue.setHintTextColor(view.getResources().getColor(R.color.error_hint_color));
			edtValue.requestFocus();
			return R.string.error_required_value;
		}
		if (!NumberUtil.isNumber(value)) {
			edtValue.setHintTextColor(view.getResources().getColor(R.color.error_hint_color));
			edtValue.requestFocus();
			return R.string.error_not_numeric_value;
		}
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#handleOnActivityResult(android.app.Activity, int, int, android.content.Intent)
	 */
	@Override
	public boolean handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Delegates to the shared helper with the pulse type code and subtype spinner id; the
		// returned boolean is the helper's.
		return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), R.id.sprPulseSubType, 
			requestCode, resultCode, data, this);
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getNameResourceId()
	 */
	@Override
	public int getNameResourceId() {
		// Resource id of the display name for this type.
		return R.string.pulse;
	}
}
