/*
 * Settings row that opens AboutUsActivity when tapped and draws itself over the
 * v40_settings_item_bg background. Each constructor ends in initialize, so the tap handler is
 * installed whichever constructor the preference framework or code uses.
 */
package com.eldetec.ontrack.v40;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.v40.aboutus.AboutUsActivity;

public class AboutUsPreference extends Preference {

    public AboutUsPreference(Context context) {
        super(context);
        initialize();
    }

    public AboutUsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AboutUsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Starts the about screen from the preference's own context. Returning false reports the click
     * as unhandled, so the Preference's default click handling still proceeds.
     */
    protected void initialize()
    {
        setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(AboutUsPreference.this.getContext(), AboutUsActivity.class);
                AboutUsPreference.this.getContext().startActivity(myIntent);

                return false;
            }
        });
        
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        View v = super.onCreateView(parent);
        v.setBackgroundResource(R.drawable.v40_settings_item_bg);
        return v;
    }

}
