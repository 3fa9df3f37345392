/*
 * Converts HbA1c readings between the DCCT percentage scale and the IFCC mmol/mol scale, and
 * handles the entry of such readings. Values are always stored as DCCT thousandths in a long.
 * toStoredValue converts IFCC input to DCCT before scaling, and toActualValue converts back for
 * display when the preference asks for IFCC. One shared formatter renders and parses the shown
 * number. getEditableValue and toValue swap its decimal separator with a period. Layout, saving
 * and subtype selection go through EditableEntryTypeHelper with this type's view ids.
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
import com.eldetec.ontrack.database.SubType;
import com.eldetec.util.NumberUtil;
import com.eldetec.util.StringUtil;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Type implementation for the health type HbA1c.
 *
 */
public class HbA1cType implements EditableEntryType {
	/**
	 * Keeps at least one integer digit and exactly one fraction digit, so 7 is shown as 7.0.
	 */
	private static final String PATTERN = "##0.0";

	/**
	 * Unit codes returned by getDisplayedUnit; only UNIT_IFCC triggers a conversion, because
	 * stored values are DCCT.
	 */
	public static final int UNIT_DCCT = 0;
	public static final int UNIT_IFCC = 1;
	
	/**
	 * Built once per instance and shared by formatting, editing and parsing, so all three use the
	 * same decimal separator.
	 */
	private DecimalFormat formatter = null;
	
	/**
	 * Constructor.
	 */
	public HbA1cType() {
		formatter = NumberUtil.getDecimalFormat(PATTERN);
	}
	
	/**
	 * Convert IFCC (mmol/mol) to DCCT (%).
	 * 
	 * @param value The value IFCC (mmol/mol).
	 * 
	 * @return The value DCCT (%).
	 */
	public static double convertIFCCtoDCCT(double value) {
		// Example: 53 mmol/mol gives 2.15 + 53 / 10.929, about 6.9995 percent.
		return 2.15 + (value / 10.929);
	}
	
	/**
	 * Convert DCCT (%) to IFCC (mmol/mol).
	 * 
	 * @param value The value DCCT (%).
	 * 
	 * @return The value IFCC (mmol/mol).
	 */
	public static double convertDCCTtoIFCC(double value) {
		// Inverse of convertIFCCtoDCCT; example: 7.0 percent gives 4.85 * 10.929 = 53.00565
		// mmol/mol.
		return (value - 2.15) * 10.929;
	}

	/**
	 * Get the unit of the HbA1c as set in the preferences.
	 * 
	 * @param ec The entry context.
	 * 
	 * @return UNIT_DCCT or UNIT_IFCC.
	 */
	public static int getDisplayedUnit(EntryContext ec) {
		String key = ec.getContext().getString(R.string.hba1c_unit_preference_key);
		// When nothing is stored, the default comes from a string resource, but only the exact
		// string "dcct" selects DCCT; any other value selects IFCC.
		String value = ec.getPreferences().getString(key, ec.getContext().getString(R.string.hba1c_unit_preference_dcct));
		return "dcct".equals(value) ? UNIT_DCCT : UNIT_IFCC;
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getEditableValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public String getEditableValue(EntryContext ec, double value) {
		String number = getFormattedValue(ec, value);
		// Turning the formatter's separator into a period gives text that toValue reads back;
		// where the separator already is a period this changes nothing.
		return number.replace(formatter.getDecimalFormatSymbols().getDecimalSeparator(), '.');
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getFormattedValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public String getFormattedValue(EntryContext ec, double value) {
		// Formats the value in whatever unit it already has; unit conversion happens only in
		// toActualValue and toStoredValue.
		return formatter.format(value);
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toValue(com.eldetec.ontrack.types.EntryContext, java.lang.String)
	 */
	@Override
	public double toValue(EntryContext ec, String value) {
		double result = 0d;
		// Undoes getEditableValue by turning periods back into the formatter's separator before
		// parsing.
		value = value.replace('.', formatter.getDecimalFormatSymbols().getDecimalSeparator());
		try {
			// DecimalFormat.parse reads the leading number and throws only when the text starts
			// with none; the fallback Double.parseDouble may then throw NumberFormatException to
			// the caller.
			result = formatter.parse(value).doubleValue();
		}
		catch (ParseException ex) {
			result = Double.parseDouble(value);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getType()
	 */
	@Override
	public int getType() {
		return EntryTypeFactory.TYPE_HBA1C;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toActualValue(com.eldetec.ontrack.types.EntryContext, long)
	 */
	@Override
	public double toActualValue(EntryContext ec, long value) {
		// The stored long holds DCCT in thousandths, e.g. 6999 becomes 6.999 percent, or about
		// 52.99 mmol/mol after conversion.
		double actual = value / (double)1000;
		if (getDisplayedUnit(ec) == UNIT_IFCC)
			actual = HbA1cType.convertDCCTtoIFCC(actual);
		return actual;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toStoredValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public long toStoredValue(EntryContext ec, double value) {
		double newValue = value;
		if (getDisplayedUnit(ec) == UNIT_IFCC)
			newValue = HbA1cType.convertIFCCtoDCCT(newValue);
		// The cast truncates toward zero, so 53 mmol/mol becomes 6999.48 and is stored as 6999.
		return (long)(newValue * (double)1000);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec) {
		return getDisplayedUnit(ec) == UNIT_DCCT ? 
			ec.getContext().getString(R.string.percent_unit) : 
			ec.getContext().getString(R.string.mmolmol);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext, com.eldetec.ontrack.database.SubType)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec, SubType subType) {
		// A subtype's own unit, when set, overrides the unit chosen by the preference.
		return subType != null && subType.getUnit() != null ? subType.getUnit() : getMeasurementUnit(ec);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#getUserInterface(android.app.Activity)
	 */
	@Override
	public TableRow[] getUserInterface(Activity activity) {
		return EditableEntryTypeHelper.getStandardUserInterface(activity, this,
			R.id.edtHbA1cValue, R.id.sprHbA1cSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#save(com.eldetec.ontrack.database.DatabaseHelper, com.eldetec.ontrack.database.Entry, android.view.View, android.view.View)
	 */
	@Override
	public long save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView) {
		return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView,
			R.id.edtHbA1cValue, R.id.sprHbA1cSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#validate(com.eldetec.ontrack.types.EntryContext, java.lang.String)
	 */
	@Override
	public int validate(EntryContext ec, String value) {
		// Returns a string resource id for the first failing check, or 0 when the text is
		// non-blank and numeric.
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
		EditText edtValue = (EditText)view.findViewById(R.id.edtHbA1cValue);
		String value = edtValue.getText().toString();
		// Same checks as the string overload, but also colours the hint and focuses the field to
		// mark the failing input.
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
		// Delegates to the helper with this type's code and subtype spinner id; the returned
		// boolean is the helper's.
		return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), R.id.sprHbA1cSubType, 
				requestCode, resultCode, data, this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return EntryTypeFactory.getTypeString(getType());
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getKeyboardType()
	 */
	@Override
	public String getKeyboardType() {
		return "preference";
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getNameResourceId()
	 */
	@Override
	public int getNameResourceId() {
		return R.string.hba1c;
	}

}
