/*
 * A preference item whose click listener returns false, so the click is reported as unhandled and
 * Preference's normal click handling still runs.
 */
package com.eldetec.ontrack.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class DonatePreference extends Preference {

    public DonatePreference(Context context) {
        super(context);
        initialize();
    }

    public DonatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DonatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Called from all three constructors so every creation path gets the listener.
     */
    protected void initialize() {
        setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
            
        });
    }
}
