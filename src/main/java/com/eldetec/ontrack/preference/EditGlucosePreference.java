package com.eldetec.ontrack.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;

/**
 * Custom preference item that holds a glucose value.  This is used
 * to properly convert between the stored values and the displayed values. 
 */
public class EditGlucosePreference extends EditTextPreference {

    public EditGlucosePreference(Context context) {
        super(context);
    }

    public EditGlucosePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditGlucosePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* 
     * Retrieves the stored value from the preferences, converts it to 
     * the actual value and returns it in an editable format. 
     */
    public String getText() {
        EntryContext ec = new EntryContext(getContext(), getSharedPreferences());
        GlucoseType type = (GlucoseType) EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
        
        // A missing key reads as stored 0 and is converted like any other stored value.
        double value = type.toActualValue(ec, getSharedPreferences().getLong(getKey(), 0));
        
        return type.getEditableValue(ec, value);
    }

    /* 
     * Takes the value from the preferences UI and converts it into a
     * stored value that is saved in the preferences. 
     */
    public void setText(String text) {
        EntryContext ec = new EntryContext(getContext(), getSharedPreferences());
        GlucoseType type = (GlucoseType) EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
        
        // On non-numeric input a toast is shown and the stored value is kept.
        double value = 0;
        
        try {
            value = type.toValue(ec, text);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), R.string.error_not_numeric_value, Toast.LENGTH_SHORT).show();
            return;
        }

        long adjValue = type.toStoredValue(ec, value);
        
        // Stored as a long under the key, not as the string EditTextPreference would persist.
        // getText and the graph goal reads use getLong to match.
        getSharedPreferences().edit().putLong(getKey(), adjValue).commit();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // On restore, the editor is filled with the converted stored long rather than a
            // persisted string.
            getEditText().setText(getText());
        } else {
            super.onSetInitialValue(restoreValue, defaultValue);
        }
    }
    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        // Replaces the row background on every created view.
        v.setBackgroundResource(R.drawable.v40_settings_item_bg);
        return v;
    }
}
