/*
 * Shows the average glucose reading for each category over a recent day range, with a slide-in
 * menu on top. getData runs the query from getSQL and groups converted readings by category name
 * in first-seen order. It then averages each group into a name/value row, and GlucoseViewBinder,
 * installed in initialize, colours those values. onCreate sets the title and then wires and syncs
 * the menu. The menu's open state lives in the static menu_opened flag, which the click listener,
 * showHideMenu and onBackPressed all read and write.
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
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.util.DateUtil;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GlucoseByCategoryActivity extends AbstractTwoValueReportActivity {

    /**
     * Static, so every instance of this activity shares the flag and it keeps its value when one
     * instance is destroyed and another is created; showHideMenu reads it to decide visibility.
     */
    private static boolean menu_opened = false;

    /**
     * Converts stored long values to actual readings and formats them for display.
     */
    private EntryType entryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);

    /** {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page state to CanOne each time the activity returns to the foreground.
        CanOne.logState(getString(R.string.canone_state_glucose_by_category_page));
    }

    /** {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.top_bar_title)).setText(R.string.glucose_by_category);

        // initMenu must run before showHideMenu, which looks up the menu view; together they make
        // the menu match menu_opened, so an open menu stays open on a new instance.
        initMenu();
        showHideMenu();
    }

    /** {@inheritDoc}
     */
    @Override
    protected void initialize() {
        super.initialize();
        // Replaces the adapter's binder after the superclass setup so value cells can be
        // highlighted against the goal range.
        getAdapter().setViewBinder(new GlucoseViewBinder(this));
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getSQL() {
        Calendar start_calendar = Calendar.getInstance();
        DateUtil.trimTime(start_calendar);
        // Moves the lower bound back by the configured number of days; with a range of 7 the query
        // covers the trimmed time seven days ago up to now.
        start_calendar.add(Calendar.DAY_OF_YEAR, (0 - getDayRangeTotalDays()));

        String time_from = " AND e.entry_time>=" + start_calendar.getTimeInMillis();
        String time_to = " AND e.entry_time<=" + System.currentTimeMillis();

        // Returns one row per matching glucose entry (type_id 0) as category and raw value,
        // ordered first by the category's user order, so getData's LinkedHashMap keeps that order.
        return "SELECT c.category, e.value FROM entries e, categories c" +
                 " WHERE e.category_id=c._id AND e.type_id=0" +
                 time_from + time_to + " ORDER BY c.user_order , start_time , category";
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getFormattedValue(EntryContext ec, String column, Cursor cursor) {
        // Column 0 gives the name and column 1 the stored long, converted and formatted; any other
        // column gets an empty string.
        return "name".equals(column) ? cursor.getString(0) :
                "value".equals(column) ? entryType.getFormattedValue(ec, entryType.toActualValue(ec, cursor.getLong(1))) : "";
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getReportTitle() {
        return getString(R.string.glucose_by_category);
    }

    /** {@inheritDoc}
     */
    @Override
    protected String getNameTitle() {
        return getString(R.string.category);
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
        // One listener serves all five bound views: the menu button opens the menu, and every
        // other view runs its action, if any, and then closes it; the background view has no
        // action, so tapping it only closes the menu.
        View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View menu_view = findViewById(R.id.v40_menu);

                if (menu_view != null) {
                    if (v == findViewById(R.id.top_bar_menu_btn)) {       // MENU
                        menu_opened = true;
                    } else {
                        if (v == findViewById(R.id.top_bar_icon)) {     // BACK
                            // When the menu is open this only closes it, because onBackPressed
                            // checks menu_opened first.
                            onBackPressed();
                        } else if ((v == menu_view.findViewById(R.id.v40_menu_tools))) {    // TOOLS
                            // The tools button, relabelled as settings below, opens the
                            // preferences screen with request code 1.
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
        // Hides the about and help entries with their separators, leaving only the two relabelled
        // buttons.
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
        // An open menu consumes the back press; only a closed menu lets the activity go back.
        if (menu_opened) {
            menu_opened = false;
            showHideMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected ArrayList<LinkedHashMap<String, String>> getData() {
        ArrayList<LinkedHashMap<String, String>> data = new ArrayList<LinkedHashMap<String, String>>();

        Cursor cursor = null;
        EntryContext ec = new EntryContext(this);
        DatabaseHelper dbh = new DatabaseHelper(this);
        try {
            cursor = dbh.getReadableDatabase().rawQuery(getSQL(), null);

            // Keyed by category name; insertion order follows the SQL ordering, so result rows
            // stay in user order.
            LinkedHashMap<String, ArrayList<Double>> values = new LinkedHashMap<String, ArrayList<Double>>();

            // iterate and store the values in the list
            while (cursor.move(1)) {
                double value = entryType.toActualValue(ec, cursor.getLong(1));
                String category = cursor.getString(0);

                ArrayList<Double> valueList;
                // Rows with the same category name share one list, so each category appears once
                // in the result.
                if (values.get(category) != null) {
                    valueList = values.get(category);
                } else {
                    valueList = new ArrayList<Double>();
                }

                valueList.add(value);
                values.put(category, valueList);
            }

            // calculate average and put into the data structure for retrieval
            Iterator<Map.Entry<String, ArrayList<Double>>> it = values.entrySet().iterator();
            while (it.hasNext()) {
                LinkedHashMap<String, String> category_data = new LinkedHashMap<String, String>();
                Map.Entry<String, ArrayList<Double>> me = it.next();
                ArrayList<Double> valueList = me.getValue();

                double total = 0;
                // count is never zero here because a list is only created for a row that
                // immediately adds a value to it.
                double count = 0;

                Iterator<Double> vit = valueList.iterator();
                while (vit.hasNext()) {
                    double d = vit.next();

                    total += d;
                    count++;
                }

                category_data.put("name", me.getKey());
                // Example: converted readings 5.0 and 7.0 for one category give total 12.0 and
                // count 2, so the cell shows the formatted value of 6.0.
                category_data.put("value", entryType.getFormattedValue(ec, total / count));
                data.add(category_data);
            }
        } finally {
            // The cursor and helper are closed even if the query or a conversion throws.
            if (cursor != null) {
                cursor.close();
            }
            dbh.close();
        }

        return data;
    }
}
