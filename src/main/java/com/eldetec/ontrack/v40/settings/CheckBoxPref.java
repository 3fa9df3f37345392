/*
 * Check-box preference that keeps the platform's row view and only swaps its background for the
 * settings item drawable, so it looks like the other custom settings rows.
 */
package com.eldetec.ontrack.v40.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.eldetec.ontrack.R;

public class CheckBoxPref extends CheckBoxPreference {
	
	public CheckBoxPref(Context context) {
		super(context);
	}

	public CheckBoxPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected View onCreateView(ViewGroup parent) {
    	
    	// The platform builds and binds the row first; only the returned view's background changes
    	// afterwards.
    	View v = super.onCreateView(parent);
    	
    	// change background
    	v.setBackgroundResource(R.drawable.v40_settings_item_bg);
     			
     	return v;
    }

}
