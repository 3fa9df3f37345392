/*
 * Blood pressure entry type that packs both readings into one int, with systolic in the high 16
 * bits and diastolic in the low 16. That int is stored as is, with no scaling. Text input accepts
 * '-', ' ' or '/' between the numbers. The editable form uses '-' and the display form uses '/'.
 * The UI reuses the standard rows from EditableEntryTypeHelper and splits the value row into two
 * fields. Validating the view joins those fields with a space and runs the text validation.
 */
package com.eldetec.ontrack.types;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;

public class BPType implements EditableEntryType {
	
	private static final char BP_SEPARATOR = '/';
	/**
	 * The order matters: parsing splits at the first of these found in this order, and the
	 * editable text uses index 0. For example, "120 80" has no '-', so the space is used.
	 */
	private static final char[] BP_EDIT_SEPARATORS = new char[] { '-', ' ', BP_SEPARATOR };

	@Override
	public String getEditableValue(EntryContext ec, double value) {
		short[] values = toShortValues((int)value);
		// 7864400 gives "120-80", which toValue parses back to the same int.
		return "" + values[0] + BP_EDIT_SEPARATORS[0] + values[1];
	}

	@Override
	public String getKeyboardType() {
		return "phone";
	}

	@Override
	public String getFormattedValue(EntryContext ec, double value) {
		short[] values = toShortValues((int)value);
		// 7864400 is shown as "120/80".
		return values[0] + "" + BP_SEPARATOR + values[1];
	}

	@Override
	public String getMeasurementUnit(EntryContext ec) {
		return "" + ec.getContext().getString((R.string.systolic_measurement_name)) + BP_SEPARATOR +
				ec.getContext().getString((R.string.diastolic_measurement_name));
	}

	@Override
	public String getMeasurementUnit(EntryContext ec, SubType subType) {
		return (subType != null && subType.getUnit() != null) ? subType.getUnit() :
			getMeasurementUnit(ec);
	}

	@Override
	public int getType() {
		return EntryTypeFactory.TYPE_BP;
	}

	@Override
	public double toActualValue(EntryContext ec, long value) {
		// Unlike BaseType there is no thousandths scaling; the packed int is the stored value.
		return value;
	}

	@Override
	public long toStoredValue(EntryContext ec, double value) {
		return (long)value;
	}

	@Override
	public double toValue(EntryContext ec, String value) {
		// If no separator is found, index stays -1 and substring(0, -1) throws. parseShort also
		// throws on non-numbers or values outside -32768..32767, and validate catches these.
		int index = -1;
		for (int i=0; i < BP_EDIT_SEPARATORS.length; i++) {
			index = value.indexOf(BP_EDIT_SEPARATORS[i]);
			if (index >= 0) {
				break;
			}
		}
		short systolic = Short.parseShort(value.substring(0, index));
		short diastolic = Short.parseShort(value.substring(index + 1));
		return toIntValue(systolic, diastolic);
	}
	
	@Override
	public TableRow[] getUserInterface(Activity activity) {  
		TableRow[] rows = EditableEntryTypeHelper.getStandardUserInterface(activity, this, R.id.edtBPValue, R.id.sprBPSubType);
		for (int i=0; i < rows.length; i++) {
			TableRow row = rows[i];
			// Only the value row is restyled; the other helper rows are returned unchanged.
			if (row.getId() == R.id.trowValue) {
				RelativeLayout value_1_container = ((RelativeLayout)row.findViewById(R.id.row_values_first));
				LinearLayout.LayoutParams v1cp = (LinearLayout.LayoutParams)value_1_container.getLayoutParams();
				// A width of 0 with weight 5 makes the first field, separator and second field
				// share the row 5:1:5.
				LinearLayout.LayoutParams new_v1cp = new LinearLayout.LayoutParams(0, v1cp.height, 5);
				value_1_container.setLayoutParams(new_v1cp); // 5:1
				EditText edit_1 = ((EditText)value_1_container.findViewById(R.id.edtValue));
				// If the id lookup fails, the first direct child whose class is exactly EditText
				// is used. Subclasses do not match.
				if (edit_1 == null) {
					for (int j=0; j < value_1_container.getChildCount(); j++) {
						View child = value_1_container.getChildAt(j);
						if (child.getClass() == EditText.class) {
							edit_1 = (EditText)child;
							break;
						}
					}
				}
				if (edit_1 != null) {
					edit_1.setHint(activity.getApplicationContext().getString((R.string.v40_text_systolic)));
				}
				TextView separator = ((TextView)row.findViewById(R.id.row_values_separator));
				LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams)separator.getLayoutParams();
				LinearLayout.LayoutParams new_sp = new LinearLayout.LayoutParams(0, sp.height, 1);
				separator.setLayoutParams(new_sp); // :1:
				separator.setVisibility(View.VISIBLE);
				RelativeLayout value_2_container = ((RelativeLayout)row.findViewById(R.id.row_values_second));
				LinearLayout.LayoutParams v2cp = (LinearLayout.LayoutParams)value_2_container.getLayoutParams();
				LinearLayout.LayoutParams new_v2cp = new LinearLayout.LayoutParams(0, v2cp.height, 5);
				value_2_container.setLayoutParams(new_v2cp); // 1:5
				value_2_container.setVisibility(View.VISIBLE);
				EditText edit_2 = ((EditText)value_2_container.findViewById(R.id.edtValue2));
				if (edit_2 == null) {
					for (int j=0; j < value_2_container.getChildCount(); j++) {
						View child = value_2_container.getChildAt(j);
						if (child.getClass() == EditText.class) {
							edit_2 = (EditText)child;
							break;
						}
					}
				}
				if (edit_2 != null) {
					edit_2.setHint(activity.getApplicationContext().getString((R.string.v40_text_diastolic)));
				}
			}
		}
		return rows;
	}

	@Override
	public long save(DatabaseHelper dbh, Entry entry, View valueView, View subtypeView) {
		return EditableEntryTypeHelper.saveStandard(dbh, this, entry, valueView, subtypeView, 
				R.id.edtBPValue, R.id.sprBPSubType);
	}

	@Override
	public int validate(EntryContext ec, String value) {
		// Returns 0 when toValue succeeds, otherwise a string resource id naming which half
		// failed.
		int index = -1;
		int result = 0;
		try {
			toValue(ec, value);
		}
		catch (Exception ex) {
			// The separator search is repeated to find which half failed. Example: for "120" the
			// index stays -1, so systolic fails while substring(0) parses as 120, giving
			// invalid_bp_value_sy.
			for (int i=0; i < BP_EDIT_SEPARATORS.length; i++) {
				index = value.indexOf(BP_EDIT_SEPARATORS[i]);
				if (index >= 0) {
					break;
				}
			}
			int systolic = -1;
			try {
				systolic = Integer.parseInt(value.substring(0, index));
			}
			catch (Exception e) {
			}
			int diastolic = -1;
			int diastolicStart = index + 1;
			try {
				diastolic = Integer.parseInt(value.substring(diastolicStart));
			}
			catch (Exception e) {
			}
			// Both halves may parse as int yet fail as short, as in "120/99999". That case reaches
			// the generic invalid_bp_value.
			if (systolic == -1 && diastolic == -1) {
				result = (R.string.invalid_bp_value_2);
			}
			else if (systolic == -1) {
				result = (R.string.invalid_bp_value_sy);
			}
			else if (diastolic == -1) {
				result = (R.string.invalid_bp_value_di);
			}
			else {
				result = (R.string.invalid_bp_value);
			}
		}
		return result;
	}
	
	@Override
	public int validate(View view) {
		EditText edtValue = (EditText) view.findViewById(R.id.edtBPValue);
		// The second field is found by going up from the first field's container to the shared
		// LinearLayout and taking another RelativeLayout child. If several exist, the last one
		// wins.
		RelativeLayout fld_1_container = (RelativeLayout)edtValue.getParent();
		LinearLayout container = (LinearLayout)fld_1_container.getParent();
		RelativeLayout fld_2_container = null;
		for (int i=0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof RelativeLayout) {
				RelativeLayout rl = (RelativeLayout)child;
				if (rl != fld_1_container) {
					fld_2_container = rl;
				}
			}
		}
		// If no sibling container is found, the field is looked up by id across the whole view.
		EditText edtValue2 = (EditText) view.findViewById(R.id.edtValue2);
		if (fld_2_container != null) {
			edtValue2 = (EditText)fld_2_container.findViewById(R.id.edtValue2);
		}
		// The two fields are joined with a space, an accepted separator, so "120" and "80" become
		// "120 80".
		String text = edtValue.getText().toString() + " " + edtValue2.getText().toString();
		int v = validate(new EntryContext(view.getContext()), text);
		boolean fld_1_err = (v == R.string.invalid_bp_value_2 || v == R.string.invalid_bp_value_sy) ? true : false;
		boolean fld_2_err = (v == R.string.invalid_bp_value_2 || v == R.string.invalid_bp_value_di) ? true : false;
		// The second field is handled first. When both halves fail, the first field's requestFocus
		// runs last and keeps focus. Any half-specific error becomes error_required_value.
		if (fld_2_err) {
			edtValue2.setHintTextColor(Color.parseColor("#DF5B2F")); // red
			edtValue2.requestFocus();
			v = R.string.error_required_value;
		}
		else {
			// The hint colour is reset here so an error colour from an earlier attempt is cleared.
			edtValue2.setHintTextColor(Color.parseColor("#B6B6B6"));
		}
		if (fld_1_err) {
			edtValue.setHintTextColor(Color.parseColor("#DF5B2F")); // red
			edtValue.requestFocus();
			v = R.string.error_required_value;
		}
		else {
			edtValue.setHintTextColor(Color.parseColor("#B6B6B6"));
		}
		return v;
	}

	@Override
	public boolean handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return EditableEntryTypeHelper.handleOnActivityResult(activity, getType(), 
				R.id.sprBPSubType, requestCode, resultCode, data, this);
	}
	

	/* non-API methods */
	
	public short[] toShortValues(int value) {
		short[] result = new short[2];
		// The cast keeps the low 16 bits, the diastolic half.
		result[1] = (short)value;
		// The unsigned shift moves the high 16 bits down. For example, 7864400 gives [120, 80].
		result[0] = (short)(value >>> 16); // right shift
		return result;
	}
	
	public int toIntValue(short systolic, short diastolic) {
		// For 120/80: (120 << 16) | 80 = 7864400. The mask keeps the 16 bits of diastolic that
		// toShortValues reads back.
		return (systolic << 16) | (diastolic & 0xFFFF);
	}

	@Override
	public String toString() {
		return EntryTypeFactory.getTypeString(getType());
	}

	@Override
	public int getNameResourceId() {
		return R.string.bp;
	}
}
