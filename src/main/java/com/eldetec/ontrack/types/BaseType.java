/*
 * Shared base for numeric entry types. Values are formatted with a DecimalFormat built by
 * NumberUtil from one pattern and stored as long thousandths. Editable text always uses '.' as the
 * decimal point, and it is converted to the formatter's separator when parsed. Subclasses supply
 * the type id, UI, saving, validation and name.
 */
package com.eldetec.ontrack.types;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.util.NumberUtil;

import java.text.DecimalFormat;
import java.text.ParseException;

public abstract class BaseType implements EditableEntryType {
	
	/**
	 * The pattern gives one or two fraction digits, for example 12 as "12.0" and 3.14159 as
	 * "3.14".
	 */
	private static final String PATTERN = "##0.0#";
	private DecimalFormat formatter = null;
	
	public BaseType() {
		formatter = NumberUtil.getDecimalFormat(PATTERN);
	}

	@Override
	public String getKeyboardType() {
		return "preference"; 
	}

	@Override
	public String getEditableValue(EntryContext ec, double value) {
		String number = getFormattedValue(ec, value);
		// In a locale whose separator is ',', "12,5" becomes "12.5" for editing.
		return number.replace(formatter.getDecimalFormatSymbols().getDecimalSeparator(), '.');
	}

	@Override
	public String getFormattedValue(EntryContext ec, double value) {
		return formatter.format(value);
	}

	@Override
	public double toValue(EntryContext ec, String value) {
		try {
			// This undoes getEditableValue. If the formatter cannot parse the text,
			// Double.parseDouble is tried on the already converted string.
			value = value.replace('.', formatter.getDecimalFormatSymbols().getDecimalSeparator());
			return formatter.parse(value).doubleValue();
		}
		catch (ParseException pe) {
			return Double.parseDouble(value);
		}
	}

	@Override
	public double toActualValue(EntryContext ec, long value) {
		// Inverse of toStoredValue: the stored thousandths are divided by 1000.
		return (double)value / (double)1000;
	}

	@Override
	public long toStoredValue(EntryContext ec, double value) {
		// 12.5 is stored as 12500; the value is rounded to the nearest thousandth.
		return Math.round(value * 1000);
	}
	
	@Override
	public String getMeasurementUnit(EntryContext ec) {
		return ec.getContext().getString(R.string.quantity);
	}

	@Override
	public String getMeasurementUnit(EntryContext ec, SubType subType) {
		return (subType != null && subType.getUnit() != null) ? subType.getUnit() :
			getMeasurementUnit(ec);
	}

	@Override
	public String toString() {
		return EntryTypeFactory.getTypeString(getType());
	}
}
