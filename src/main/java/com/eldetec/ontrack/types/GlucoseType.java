package com.eldetec.ontrack.types;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Type implementation for the health type glucose.
 *
 */
public class GlucoseType implements EditableEntryType {
	
	/**
	 * Imperial shows whole mg/dL and metric one decimal of mmol/L. The optional digits beyond that
	 * are cut off by getFormattedValue, not rounded away by the pattern.
	 */
	private static final String PATTERN_IMPERIAL = "###0.######";
	private static final String PATTERN_METRIC = "##0.0####";

	/**
	 * The unit preference text "mgdl" maps to UNIT_IMPERIAL, and any other text maps to
	 * UNIT_METRIC.
	 */
	public static final int UNIT_METRIC = 0;
	public static final int UNIT_IMPERIAL = 1;
	
	private DecimalFormat imperialFormatter = null;
	private DecimalFormat metricFormatter = null;
	
	/**
	 * Constructor.
	 */
	public GlucoseType() {
		imperialFormatter = NumberUtil.getDecimalFormat(PATTERN_IMPERIAL);
		metricFormatter = NumberUtil.getDecimalFormat(PATTERN_METRIC);
	}
	
	/**
	 * Convert mmol/L to mg/dL.
	 * 
	 * @param value The value in mmol/L.
	 * 
	 * @return The value in mg/dL.
	 */
	public static double convertMetrictoImperial(double value) {
		// 1 mmol/L is taken as 18 mg/dL, so 5.5 becomes 99.
		return 18 * value;
	}
	
	/**
	 * Convert mg/dL to mmol/L.
	 * 
	 * @param value The value in mg/dL.
	 * 
	 * @return The value in mmol/L.
	 */
	public static double convertImperialtoMetric(double value) {
		return value / 18;
	}
	
	/**
	 * Get the HA1C value equivalent to the glucose value displayed.
	 * 
	 * @param ec The entry context.
	 * @param value The value of the glucose in the unit displayed.
	 * 
	 * @return The HBA1C value equivalent to the glucose value displayed.
	 */
	public static double getHA1C(EntryContext ec, double value) {
		// Estimated HbA1c (%) from glucose in the displayed unit. Metric 7.0 gives (2.59 + 7.0) /
		// 1.59 = 6.03, and imperial 126 gives (46.7 + 126) / 28.7 = 6.02.
		if (getDisplayedUnit(ec) == UNIT_METRIC) {
			return (2.59 + value) / 1.59;			
		}
		else {
			return (46.7 + value) / 28.7;
		}
	}

	/**
	 * Get the unit of the glucose as set in the preferences.
	 * 
	 * @param ec The entry context.
	 * 
	 * @return UNIT_METRIC or UNIT_IMPERIAL.
	 */
	public static int getDisplayedUnit(EntryContext ec) {
		String key = ec.getContext().getString(R.string.glucose_unit_preference_key);
		// A missing preference means mg/dL.
		String value = ec.getPreferences().getString(key, "mgdl");
		return "mgdl".equals(value) ? UNIT_IMPERIAL : UNIT_METRIC;
	}
	
	/**
	 * Set the preferred unit.
	 * 
	 * @param ec The entry context.
	 * @param unit UNIT_METRIC or UNIT_IMPERIAL.
	 */
	public static void setDisplayedUnit(EntryContext ec, int unit) {
		String key = ec.getContext().getString(R.string.glucose_unit_preference_key);
		SharedPreferences.Editor editor = ec.getPreferences().edit();
		if (unit == UNIT_IMPERIAL)
			editor.putString(key, "mgdl");
		else
			editor.putString(key, "mmol");
		// commit writes before returning, so a following getDisplayedUnit already sees the new
		// unit.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getEditableValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public String getEditableValue(EntryContext ec, double value) {
		// Editable text always uses '.' as the decimal separator. toValue turns it back into the
		// formatter's separator before parsing.
		String number = getFormattedValue(ec, value);
		return number.replace(metricFormatter.getDecimalFormatSymbols().getDecimalSeparator(), '.');
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getFormattedValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public String getFormattedValue(EntryContext ec, double value) {
		String result = null;
		if (getDisplayedUnit(ec) == UNIT_IMPERIAL) {
			result = imperialFormatter.format(value);
		}
		else {
			result = metricFormatter.format(value);
		}
		// This truncates rather than rounds: imperial "99.8" shows "99", and metric "5.57" shows
		// "5.5". Text with no separator, or with one at position 0, is returned as formatted.
		int period_index = result.indexOf(".");
		if (period_index < 0) period_index = result.indexOf(",");
		if (period_index > 0) {
			// imperial keeps no decimals, metric keeps one
			int length = period_index + (getDisplayedUnit(ec) == UNIT_IMPERIAL ? 0 : 2);
			if (length > result.length())
				length = result.length();
			try {
				result = result.substring(0, length);
			} catch (Exception ex) {
				// when this happens, just use the whole value
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toValue(com.eldetec.ontrack.types.EntryContext, java.lang.String)
	 */
	@Override
	public double toValue(EntryContext ec, String value) {
		double result = 0d;
		// Undoes getEditableValue, so both '.' and the local separator are accepted.
		value = value.replace('.', metricFormatter.getDecimalFormatSymbols().getDecimalSeparator());
		try {
			if (getDisplayedUnit(ec) == UNIT_IMPERIAL) {
				result = imperialFormatter.parse(value).doubleValue();
			}
			else {
				result = metricFormatter.parse(value).doubleValue();
			}
		}
		catch (ParseException ex) {
			// Fallback for text the formatter rejects; text that neither accepts throws
			// NumberFormatException. DecimalFormat.parse ignores anything after the number it
			// reads.
			result = Double.parseDouble(value);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getType()
	 */
	@Override
	public int getType() {
		// Type id, also used by toString and the activity-result helper.
		return EntryTypeFactory.TYPE_GLUCOSE;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toActualValue(com.eldetec.ontrack.types.EntryContext, long)
	 */
	@Override
	public double toActualValue(EntryContext ec, long value) {
		double actual = 0.0;
		// Non-negative values are the older format, mmol/L times 1000, so 5500 is 5.5 mmol/L. Zero
		// reads as 0 in either format.
		if (value >= 0) {
			actual = (double)value / (double)1000;
			if (getDisplayedUnit(ec) == UNIT_IMPERIAL)
				actual = GlucoseType.convertMetrictoImperial(actual);
			
			// Keeps at most two decimals by cutting the text of the double.
			String str_act = "" + actual;
			int period_index = str_act.indexOf(".");
			if (period_index < 0) period_index = str_act.indexOf(",");
			if (period_index > 0) {
				int length = period_index + 3;
				if (length > str_act.length())
					length = str_act.length();
				
				try {
					str_act = str_act.substring(0, length);
				} catch (Exception ex) {
					// when this happens, just use the whole value
				}
				// values just below a whole number are rounded up
				if (str_act.endsWith(".98") || str_act.endsWith(",98")) {
					// Example: 100 mg/dL saved in the older format is stored as 5555, reads back
					// as 99.99, and becomes about 100.
					actual = Double.parseDouble(str_act) + 0.02d;
				}
				else if (str_act.endsWith(".99") || str_act.endsWith(",99")) {
					actual = Double.parseDouble(str_act) + 0.01d;
				}
			}
		}
		else {
			// Newer format: the negated mmol/L times 10^12, so -5500000000000 is 5.5 mmol/L. No
			// truncation is applied here.
			actual = (-1 * (double)value) / 1000000000000d;
			if (getDisplayedUnit(ec) == UNIT_IMPERIAL)
				actual = GlucoseType.convertMetrictoImperial(actual);
		
		}
		return actual;
	}

	/*
	 * Older stored format: the metric value in thousandths.
	 */
	public long toStoredValueOLD(EntryContext ec, double value) {
		// 5.5 mmol/L stores 5500. 100 mg/dL stores 100000 / 18 = 5555.5, truncated to 5555.
		double newValue = value * (double)1000;
		if (getDisplayedUnit(ec) == UNIT_IMPERIAL)
			newValue = GlucoseType.convertImperialtoMetric(newValue);
		return (long)newValue;
	}
	
	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#toStoredValue(com.eldetec.ontrack.types.EntryContext, double)
	 */
	@Override
	public long toStoredValue(EntryContext ec, double value) {
		// stored negative and scaled by 10^12 to tell it from the older format
		double newValue = (-1 * value) * 1000000000000d;
		// Imperial input is divided by 18 after scaling, so 99 mg/dL gives -99e12 / 18 = -5.5e12.
		if (getDisplayedUnit(ec) == UNIT_IMPERIAL)
			newValue = GlucoseType.convertImperialtoMetric(newValue);
		// The cast truncates toward zero, and inputs above about 9.2e6 mmol/L clamp to
		// Long.MIN_VALUE. A negative input stores a positive number, which toActualValue reads as
		// the older format.
		return (long)newValue;
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec) {
		return getDisplayedUnit(ec) == UNIT_IMPERIAL ? 
			ec.getContext().getString(R.string.mgdl) : 
			ec.getContext().getString(R.string.mmol);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EntryType#getMeasurementUnit(com.eldetec.ontrack.types.EntryContext, com.eldetec.ontrack.database.SubType)
	 */
	@Override
	public String getMeasurementUnit(EntryContext ec, SubType subType) {
		// A subtype's own unit takes precedence over the preference.
		return subType != null && subType.getUnit() != null ? subType.getUnit() : getMeasurementUnit(ec);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#getUserInterface(android.app.Activity)
	 */
	@Override
	public TableRow[] getUserInterface(Activity activity) {
		return EditableEntryTypeHelper.getStandardUserInterface(activity, this, 
			R.id.edtGlucoseValue, R.id.sprGlucoseSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#save(com.eldetec.ontrack.database.DatabaseHelper, com.eldetec.ontrack.database.Entry, android.view.View, android.view.View)
	 */
	@Override
	public long save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView) {
		return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView, 
			R.id.edtGlucoseValue, R.id.sprGlucoseSubType);
	}

	/* (non-Javadoc)
	 * @see com.eldetec.ontrack.types.EditableEntryType#validate(com.eldetec.ontrack.types.EntryContext, java.lang.String)
	 */
	@Override
	public int validate(EntryContext ec, String value) {
		// Returns the string resource id of the first failed check, or 0 when valid. Blank text
		// reports "required" before the numeric check runs.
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
		EditText edtValue = (EditText)view.findViewById(R.id.edtGlucoseValue);
		String value = edtValue.getText().toString();
		// On failure the hint takes the error colour and the field gets focus, so the user sees
		// which input to correct.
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
		return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), R.id.sprGlucoseSubType, 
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
		return R.string.glucose;
	}
}
