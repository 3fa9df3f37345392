/*
 * Shows the average value of each medication sub-type over a recent day range, with the same
 * slide-in menu as the other report screens. The averaging is done by SQL GROUP BY, and
 * getFormattedValue turns each result row into the name and value cells. The static menu_opened
 * flag is shared by initMenu's listener, showHideMenu and onBackPressed, and onCreate must call
 * initMenu before showHideMenu.
 */
package com.eldetec.ontrack.reports;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.ontrack.EditPreferencesActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.util.DateUtil;
import com.torvifen.canone.CanOne;

import java.util.Calendar;

public class MedicationBySubTypeActivity extends AbstractTwoValueReportActivity {

    /**
     * Static, so every instance of this activity shares it and an open menu stays open for a newly
     * created instance.
     */
    private static boolean menu_opened = false;

    /**
     * Used to convert and format medication values.
     */
    private EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_MEDICATION);

    /** {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState(getString(R.string.canone_state_medication_by_subtype_page));
    }

    /** {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.top_bar_title)).setText(R.string.medication_by_subtype);

        initMenu();
        showHideMenu();
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getSQL() {
        Calendar start_calendar = Calendar.getInstance();
        DateUtil.trimTime(start_calendar);
        // The lower bound is the trimmed current time moved back getDayRangeTotalDays days; the
        // upper bound is the current time.
        start_calendar.add(Calendar.DAY_OF_YEAR, (0 - getDayRangeTotalDays()));

        String time_from = " AND e.entry_time>=" + start_calendar.getTimeInMillis();
        String time_to = " AND e.entry_time<=" + System.currentTimeMillis();

        // Selects medication entries (type_id 3), averages value per sub-type name and orders the
        // rows alphabetically by that name.
        return "SELECT s.sub_type, avg(e.value) FROM entries e, sub_types s" +
        		" WHERE e.sub_type_id=s._id AND e.type_id=3" +
        		time_from + time_to + " GROUP BY s.sub_type ORDER BY s.sub_type";
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getFormattedValue(EntryContext ec, String column, Cursor cursor) {
        // avg returns a double, so it is rounded to a long before conversion: an average of 12.6
        // becomes 13, and 12.5 also becomes 13 because Math.round rounds halves up.
        return "name".equals(column) ? cursor.getString(0) :
            "value".equals(column) ? entryType.getFormattedValue(ec, entryType.toActualValue(ec, Math.round(cursor.getDouble(1)))) : "";
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getReportTitle() {
        return getString(R.string.medication_by_subtype);
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getNameTitle() {
        return getString(R.string.medication);
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getValueTitle() {
        return getString(R.string.value);
    }

    // Methods to implement menu
    protected void showHideMenu() {
        View menu_view = findViewById(R.id.v40_menu);

        if (menu_opened) {
            menu_view.setVisibility(View.VISIBLE);
        } else {
            menu_view.setVisibility(View.GONE);
        }
    }

    protected void initMenu() {
        // The menu button opens the menu; the back icon, the background and the two buttons close
        // it after any action they run.
        View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View menu_view = findViewById(R.id.v40_menu);

                if (menu_view != null) {
                    if (v == findViewById(R.id.top_bar_menu_btn)) {       // MENU
                        menu_opened = true;
                    } else {
                        if (v == findViewById(R.id.top_bar_icon)) {     // BACK
                            onBackPressed();
                        } else if ((v == menu_view.findViewById(R.id.v40_menu_tools))) {    // TOOLS
                            // The tools button, relabelled as settings below, starts preferences
                            // with request code 1; the settings button, relabelled as help, starts
                            // the help screen.
                            startActivityForResult(new Intent(getApplicationContext(), EditPreferencesActivity.class), 1);
                        } else if ((v == menu_view.findViewById(R.id.v40_menu_settings))) { // HELP
                            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                        }

                        menu_opened = false;
                    }
                    showHideMenu();
                }
            }

        };

        View menu_view = findViewById(R.id.v40_menu);
        // Hides the about and help entries and two separators, so only two entries remain.
        menu_view.findViewById(R.id.v40_menu_separator_2).setVisibility(View.GONE);
        menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);
        menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
        menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);
        ((Button)menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.v40_menu_item_text_settings);
        ((Button)menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.v40_menu_item_text_help);


        findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
        findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the activity only when the menu is already
        // closed.
        if (menu_opened) {
            menu_opened = false;
            showHideMenu();
        } else {
            super.onBackPressed();
        }
    }
}
