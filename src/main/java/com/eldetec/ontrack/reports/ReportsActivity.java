/*
 * Entry screen for the reports section: getMenuItems supplies BaseMenuActivity with a list of
 * labelled report screens, and a slide-in menu offers preferences and help. The menu works as it
 * does on the report screens. A static menu_opened flag is shared by the click listener,
 * showHideMenu and onBackPressed.
 */
package com.eldetec.ontrack.reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.ontrack.EditPreferencesActivity;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseMenuActivity;
import com.eldetec.ontrack.reports.logbook.LogBookActivity;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.List;

public class ReportsActivity extends BaseMenuActivity {

    /**
     * Static, so all instances of this screen share the value and it outlives any one of them.
     */
    private static boolean menu_opened = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Logs this page's state to CanOne whenever the screen resumes.
        CanOne.logState(getString(R.string.canone_state_reports_page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView)findViewById(R.id.top_bar_title)).setText(R.string.reports);

        // Listeners and relabelling come first, and showHideMenu then shows or hides the menu
        // according to menu_opened.
        initMenu();
        showHideMenu();
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // Five entries, each pairing a label with the activity class it opens, added in this
        // order.
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(getString(R.string.log_book), LogBookActivity.class));
        items.add(new MenuItem(getString(R.string.average_statistics_report), AverageStatisticsActivity.class));
        items.add(new MenuItem(getString(R.string.glucose_by_category), GlucoseByCategoryActivity.class));
        items.add(new MenuItem(getString(R.string.food_by_category), FoodByCategoryActivity.class));
        items.add(new MenuItem(getString(R.string.medication_by_subtype), MedicationBySubTypeActivity.class));

        return items;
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
        View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View menu_view = findViewById(R.id.v40_menu);

                if (menu_view != null) {
                    // Only the menu button opens the menu; every other bound view closes it after
                    // its action.
                    if (v == findViewById(R.id.top_bar_menu_btn)) {       // MENU
                        menu_opened = true;
                    } else {
                        if (v == findViewById(R.id.top_bar_icon)) {     // BACK
                            // If the menu is open this closes it rather than leaving the screen.
                            onBackPressed();
                        } else if ((v == menu_view.findViewById(R.id.v40_menu_tools))) {    // TOOLS
                            // The tools button carries the settings label and opens preferences
                            // with request code 1; the settings button carries the help label.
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
        // Hides the about and help entries and their separators.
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
        // An open menu takes the back press; otherwise the base class handles it.
        if (menu_opened) {
            menu_opened = false;
            showHideMenu();
        } else {
            super.onBackPressed();
        }
    }
}
