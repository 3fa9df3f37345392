/*
 * Colours report cells: every text view gets the normal row colour, and value cells outside the
 * user's glucose goal range switch to the highlight colour when the highlight preference is on.
 * The goal limits are read once, in the constructor, and converted to actual readings.
 */
package com.eldetec.ontrack.reports;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;

public class GlucoseViewBinder implements SimpleAdapter.ViewBinder {

    private Context context;
    private boolean rangesEnabled = false;
    private double glucoseLowRange;
    private double glucoseHighRange;

    public GlucoseViewBinder(Context context) {
        this.context = context;

        EntryContext ec = new EntryContext(context);
        rangesEnabled = ec.getPreferences().getBoolean(context.getString(R.string.highlight_goal_preference_key), false);
        if (rangesEnabled) {
            EntryType glucoseType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);

            // Stored limits are longs converted like entry values; a missing preference yields the
            // converted value of 0.
            glucoseLowRange = glucoseType.toActualValue(ec, ec.getPreferences().getLong(context.getString(R.string.goal_minimum_preference_key), 0));
            glucoseHighRange = glucoseType.toActualValue(ec, ec.getPreferences().getLong(context.getString(R.string.goal_maximum_preference_key), 0));
        }
    }

    @Override
    public boolean setViewValue(View view, Object data,
            String textRepresentation) {

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(context.getResources().getColor(R.color.text_row_color));
            textView.setText(textRepresentation);

            // Only cells with id item_value are checked; text that does not parse as a number
            // keeps the row colour.
            if (rangesEnabled && (view.getId() == R.id.item_value)) {
                try {
                    double value = Double.parseDouble(textRepresentation);
                    // Limits are inclusive: with low 4.0 and high 8.0, "8.0" stays normal and
                    // "9.2" is highlighted.
                    if (value < glucoseLowRange || value > glucoseHighRange) {
                        textView.setTextColor(context.getResources().getColor(R.color.highlight_color));
                    }
                } catch (NumberFormatException nfe) {
                    // do nothing quietly
                }
            }
        }

        // Returning true tells SimpleAdapter the view is already bound, so its default binding is
        // skipped, including for views that are not text views.
        return true;
    }

}
