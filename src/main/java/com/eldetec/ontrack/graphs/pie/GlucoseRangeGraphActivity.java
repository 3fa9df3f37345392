/*
 * Shows a pie chart of how many glucose entries fall into five ranges, from very low to very high.
 * The ranges are built around a normal range that is either fixed or taken from the user's goal
 * preferences. onCreate restores the saved date-range filter, builds the layout and chart in
 * initialize, then fills the chart through updateChart. A menu toggled from the top bar offers a
 * filter dialog, which feeds setDateRange to store the choice and redraw. The same menu offers a
 * save action that writes the chart out through GraphUtil.
 */
package com.eldetec.ontrack.graphs.pie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.eldetec.android.graph.GraphUtil;
import com.eldetec.android.graph.PieChart;
import com.eldetec.android.graph.PieValue;
import com.eldetec.ontrack.FilterDialogBuilder;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;
import com.eldetec.ontrack.util.Constants;
import com.eldetec.util.DateUtil;
import com.torvifen.canone.CanOne;

import java.io.IOException;
import java.util.Calendar;

public class GlucoseRangeGraphActivity extends BaseActivity {

    /**
     * Key in the activity's private preferences under which the last chosen date-range filter is
     * kept across launches.
     */
    private static final String PREFS_DATE_RANGE        = "date.range";

    private static final int DIALOG_FILTER = 0;

    private static final int MENU_FILTER = 0;
    private static final int MENU_SAVE = 1;

    private PieChart chart;
    private int dateRange;

    /**
     * Being static, the menu's open state is shared by every instance of this activity in the
     * process.
     */
    private static boolean menu_opened = false;

    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState(getString(R.string.canone_state_glucose_range_graph_page));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore previous date range, or use default
        dateRange = this.getPreferences(MODE_PRIVATE).getInt(PREFS_DATE_RANGE, 3);

        // initialize must run before updateChart, since updateChart draws into the chart view that
        // initialize creates.
        initialize();

        updateChart();
    }

    protected void menuItemFilterPressed() {
        showDialog(DIALOG_FILTER);
    }

    protected void menuItemSavePressed() {
        saveGraph();
    }

    protected void initialize() {
        // Android only accepts the no-title feature if it is requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.v40_grafico_torta);

        RelativeLayout graph_container = (RelativeLayout) findViewById(R.id.v40_graph_torta_container);
        chart = new PieChart(getApplicationContext());
        graph_container.addView(chart);

        initMenu();
        showHideMenu();
    }

    protected void updateChart() {

        EntryContext ec = new EntryContext(this);
        GlucoseType entryType = (GlucoseType) EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        DateUtil.trimTime(calendar);
        // Midnight today minus the filter's length in days becomes the start date passed to every
        // band count.
        calendar.add(Calendar.DAY_OF_YEAR, -Constants.getFilterLength(dateRange));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Default normal range, given as stored values and converted to display units the same way
        // the goal preferences are.
        double low = entryType.toActualValue(ec, 40 * 100);
        double high = entryType.toActualValue(ec, 80 * 100);

        if (prefs.getBoolean(getString(R.string.highlight_goal_preference_key), false)) {
            // use the user's goal settings
            low = entryType.toActualValue(ec, prefs.getLong(
                    getString(R.string.goal_minimum_preference_key), 0));
            high = entryType.toActualValue(ec, prefs.getLong(
                    getString(R.string.goal_maximum_preference_key), 0));
        }

        // The outer bands are derived from the normal range: for low 70 and high 140, very low
        // ends at 35 and very high starts at round(70 + 140) = 210.
        double veryLow = low / 2.0;
        double veryHigh = Math.round((high / 2.0) + high);

        PieValue values[] = new PieValue[5];

        // Draw Pie Chart
        DatabaseHelper dbh = new DatabaseHelper(this);

        try {
            // The five bands share their boundaries, running 0 to veryLow, veryLow to low, low to
            // high, high to veryHigh and veryHigh to Integer.MAX_VALUE; the 0 and MAX_VALUE ends
            // also select the legend wording in getPieValue.
            values[0] = getPieValue(dbh, ec, calendar.getTimeInMillis(), 0, veryLow, R.color.pie_yellow, getString(R.string.very_low));
            values[1] = getPieValue(dbh, ec, calendar.getTimeInMillis(), veryLow, low, R.color.pie_blue, getString(R.string.low));
            values[2] = getPieValue(dbh, ec, calendar.getTimeInMillis(), low, high, R.color.pie_green, getString(R.string.normal));
            values[3] = getPieValue(dbh, ec, calendar.getTimeInMillis(), high, veryHigh, R.color.pie_orange, getString(R.string.high));
            values[4] = getPieValue(dbh, ec, calendar.getTimeInMillis(), veryHigh,
                    Integer.MAX_VALUE, R.color.pie_red, getString(R.string.very_high));

            // If every band counts zero entries, the chart is given null rather than an all-zero
            // value set.
            boolean showValues = false;
            for (int i = 0; i < values.length; i++) {
                if (values[i].getValue() > 0) {
                    showValues = true;
                    break;
                }
            }

            if (showValues) {
                chart.setValues(values);
            } else {
                chart.setValues(null);
            }

        } finally {
            // Closed in finally so the helper is released even when a count query throws.
            dbh.close();
        }
    }

    /**
     * Builds one slice from the DAO's glucose entry count for low, high and startDate, the
     * resolved color, and a legend. A low of 0 gives a "less than high" label, a high of
     * Integer.MAX_VALUE a "greater than low" label, and anything else a "low to high" label.
     */
    private PieValue getPieValue(DatabaseHelper dbh, EntryContext ec, long startDate, double low, double high, int colorId, String description) {

        String legend;
        GlucoseType entryType = (GlucoseType) EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);

        if (low == 0) {
            legend = description + " (" + getString(R.string.less_than) + ' ' + entryType.getFormattedValue(ec, high) + ")";
        } else if (high == Integer.MAX_VALUE) {
            legend = description + " (" + getString(R.string.greater_than) + ' ' + entryType.getFormattedValue(ec, low) + ")";
        } else {
            legend = description + " (" + entryType.getFormattedValue(ec, low) + ' ' + getString(R.string.to) + ' ' + entryType.getFormattedValue(ec, high) + ")";
        }

        return new PieValue(dbh.getEntryDAO().getEntryCountInRange(EntryTypeFactory.TYPE_GLUCOSE, low, high, startDate, false), getResources().getColor(
                colorId),
                legend);
    }

    /**
     * Saves the chart under the activity title and shows the returned location in a dialog; an
     * IOException shows its message in an error dialog instead.
     */
    private void saveGraph() {
        try {
            String uri = GraphUtil.saveGraph(this, chart, getTitle().toString());

            AlertDialog alert = new AlertDialog.Builder(this).setIcon(
                    android.R.drawable.ic_dialog_alert).setMessage(
                    getString(R.string.graph_saved_to) + '\n' + uri).setTitle(
                    R.string.graph_saved).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // no need to do anything
                        }
                    }).create();

            alert.show();

        } catch (IOException e) {
            AlertDialog alert = new AlertDialog.Builder(this).setIcon(
                    android.R.drawable.ic_dialog_alert).setMessage(e.getMessage()).setTitle(
                    R.string.error).setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // no need to do anything
                        }
                    }).create();

            alert.show();
        }
    }

    /**
     * Choosing the same filter again does nothing, so the chart is redrawn and the preference
     * written only on a real change.
     */
    private void setDateRange(int filter) {
        if (dateRange != filter) {
            dateRange = filter;
            updateChart();

            // store last filter
            SharedPreferences.Editor edit = this.getPreferences(MODE_PRIVATE).edit();
            edit.putInt(PREFS_DATE_RANGE, dateRange);
            // commit writes synchronously, so the read-back below sees the value just stored.
            edit.commit();
            
            // read the stored filter back
            dateRange = this.getPreferences(MODE_PRIVATE).getInt(PREFS_DATE_RANGE, 2);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_FILTER:
            // Managed dialogs are created once per id and then reused, so the dateRange handed
            // over here is the value at first display.
            dialog = FilterDialogBuilder.createFilterDialog(this, dateRange, Constants.TYPE_SHORT_FILTER,
                            new FilterDialogBuilder.DateFilterListener() {
                                public void setDateRange(int dateRange) {
                                    GlucoseRangeGraphActivity.this.setDateRange(dateRange);
                                }
                            });
            break;

        default:
            dialog = null;
        }

        return dialog;
    }

    /**
     * Callers set menu_opened first and then call this to match the overlay's visibility to it.
     */
    protected void showHideMenu() {
        View menu_view = findViewById(R.id.v40_menu);
        if (menu_opened) {
            menu_view.setVisibility(View.VISIBLE);

        } else {
            menu_view.setVisibility(View.GONE);

        }

    }

    protected void initMenu() {
        // One listener serves all menu views. The top-bar menu button opens the menu, and any
        // other registered view closes it. After closing, the tools button opens the filter dialog
        // and the settings button saves the graph.
        View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {

                View menu_view = findViewById(R.id.v40_menu);

                if (menu_view != null) {
                    if (v == findViewById(R.id.top_bar_menu_btn)) {
                        menu_opened = true;
                        showHideMenu();
                    } else {
                        menu_opened = false;
                        showHideMenu();

                        if (v == findViewById(R.id.top_bar_icon)) {
                            // the top bar icon only closes the menu

                        } else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
                            menuItemFilterPressed();
                        } else if (v == menu_view.findViewById(R.id.v40_menu_settings)) {
                            menuItemSavePressed();
                        }
                    }
                }
            }
        };

        View menu_view = findViewById(R.id.v40_menu);

        // The shared menu layout is cut down to two entries: about, help and their separators are
        // hidden, and the remaining buttons are relabeled filter and save.
        menu_view.findViewById(R.id.v40_menu_separator_2).setVisibility(View.GONE);
        menu_view.findViewById(R.id.v40_menu_about).setVisibility(View.GONE);
        menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
        menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);

        ((Button) menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.filter);
        ((Button) menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.save);
        findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
        findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu and leaves the activity only when the menu is already
        // closed.
        if (menu_opened) {
            menu_opened = false;
            showHideMenu();
        } else {
            super.onBackPressed();
        }
    }
}
