/*
 * Converts weight readings between kilograms and pounds and handles the entry of such readings.
 * Values are stored as kilogram thousandths in a long. toStoredValue converts pound input to
 * kilograms after scaling, and toActualValue converts back to pounds when the preference says so.
 * One formatter shows one decimal, and getEditableValue and toValue swap its separator with a
 * period for editing. Layout, saving and subtype selection go through EditableEntryTypeHelper with
 * the weight view ids.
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
 * Type implementation for the health type weight.
 *
 */
public class WeightType implements EditableEntryType {
	
	/**
	 * Keeps exactly one fraction digit and at least one integer digit, so 70 is shown as 70.0.
	 */
	private static final String PATTERN = "###0.0";

	/**
	 * Unit codes from getDisplayedUnit; only UNIT_IMPERIAL triggers a conversion, because stored
	 * values are metric.
	 */
	public static final int UNIT_METRIC = 0;
	public static final int UNIT_IMPERIAL = 1;
	
	/**
	 * Built once per instance and shared by formatting, editing and parsing so they agree on the
	 * decimal separator.
	 */
	private DecimalFormat formatter = null;
	
	/**
	 * Constructor.
	 */
	public WeightType() {
		formatter = NumberUtil.getDecimalFormat(PATTERN);
	}
	
	/**
	 * Convert kg to lbs.
	 * 
	 * @param value The value in kg.
	 * 
	 * @return The value in lbs.
	 */
	private static double convertMetrictoImperial(double value) {
		// Example: 68.039 kg gives about 149.9988 lbs.
		return 2.2046 * value;
	}
	
	/**
	 * Convert lbs to kg.
	 * 
	 * @param value The value in lbs.
	 * 
	 * @return The value in kg.
	 */
	private static double convertImperialtoMetric(double value) {
		// Example: 150 lbs gives about 68.0395 kg.
		return value / 2.2046;
	}
	
	/**
	 * Get the unit of the weight as set in the preferences.
	 * 
	 * @param ec The entry context.
	 * 
	 * @return UNIT_METRIC or UNIT_IMPERIAL.
	 */
	private static int getDisplayedUnit(EntryContext ec) {
		String key = ec.getContext().getString(R.string.weight_unit_preference_key);
		// A missing preference defaults to "lbs", and only exactly "lbs" selects pounds; any other
		// stored string selects kilograms.
		String value = ec.getPreferences().getString(key, "lbs");
		return "lbs".equals(value) ? UNIT_IMPERIAL : UNIT_METRIC;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getEditableValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public String getEditableValue(EntryContext ec, double value) {
		String number = getFormattedValue(ec, value);
		// Gives period-separated text for editing; toValue maps the period back to the formatter's
		// separator.
		return number.replace(formatter.getDecimalFormatSymbols().getDecimalSeparator(), '.');
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getFormattedValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public String getFormattedValue(EntryContext ec, double value) {
		// Formats the value in whatever unit it already has; conversion is done only by
		// toActualValue and toStoredValue.
		return formatter.format(value);
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toValue(com.eldetec.ontrack.types.EntryContext, java.lang.String)
	 */
	@Override
	public double toValue(EntryContext ec, String value) {
		double result = 0d;
		try {
			value = value.replace('.', formatter.getDecimalFormatSymbols().getDecimalSeparator());
			// Parse reads the leading number; if there is none, Double.parseDouble on the same
			// text is the fallback and may throw NumberFormatException.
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
		return EntryTypeFactory.TYPE_WEIGHT;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toActualValue(com.eldetec.ontrack.types.EntryContext, long)
	 */
	@Override
	public double toActualValue(EntryContext ec, long value) {
		// Stored thousandths of a kilogram, e.g. 68039 becomes 68.039 kg, or about 149.9988 lbs
		// when pounds are displayed.
		double actual = value / (double)1000;
		if (getDisplayedUnit(ec) == UNIT_IMPERIAL)
			actual = WeightType.convertMetrictoImperial(actual);
		return actual;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toStoredValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public long toStoredValue(EntryContext ec, double value) {
		// Scaling before converting gives the same result as converting first. The cast then
		// truncates, so 150 lbs becomes 68039.55 and is stored as 68039.
		double newValue = value * (double)1000;
		if (getDisplayedUnit(ec) == UNIT_IMPERIAL)
			newValue = WeightType.convertImperialtoMetric(newValue);
		return (long)newValue;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec) {
		return getDisplayedUnit(ec) == UNIT_IMPERIAL ? 
			ec.getContext().getString(R.string.pounds) : 
			ec.getContext().getString(R.string.kilograms);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext, com.eldetec.ontrack.database.SubType)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec, SubType subType) {
		// A subtype's own unit, when set, takes precedence over the unit chosen by the preference.
		return subType != null && subType.getUnit() != null ? subType.getUnit() : getMeasurementUnit(ec);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#getUserInterface(android.app.Activity)
	 */
	@Override
	public TableRow[] getUserInterface(Activity activity) {
		return EditableEntryTypeHelper.getStandardUserInterface(activity, this, 
			R.id.edtWeightValue, R.id.sprWeightSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#save(com.eldetec.ontrack.database.DatabaseHelper, com.eldetec.ontrack.database.Entry, android.view.View, android.view.View)
	 */
	@Override
	public long save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView) {
		return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView,
			R.id.edtWeightValue, R.id.sprWeightSubType);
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
		EditText edtValue = (EditText)view.findViewById(R.id.edtWeightValue);
		String value = edtValue.getText().toString();
		// Same checks as the string overload, plus a recoloured hint and focus on the field to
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
		// Delegates with the weight type code and subtype spinner id; the returned boolean is the
		// helper's.
		return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), R.id.sprWeightSubType, 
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
		return R.string.weight;
	}
}
