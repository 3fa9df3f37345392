/*
 * Presents a customization page: it sets the top bar title, hides the top bar menu button, and
 * logs a page state through CanOne each time the page resumes. It supplies the base menu activity
 * with two entries, categories and subtypes, each pairing a label string with a target activity
 * class.
 */
package com.eldetec.ontrack;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldetec.ontrack.base.BaseMenuActivity;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.List;

public class CustomizeActivity extends BaseMenuActivity {

    /* This will be called when Activity gets to be visible. */
    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState(getString(R.string.canone_state_customize_page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.top_bar_title)).setText(R.string.customize);
        findViewById(R.id.top_bar_menu_btn).setVisibility(View.GONE);
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // A fresh list is built on every call, with categories first and subtypes second.
        List<MenuItem> result = new ArrayList<MenuItem>();
        result.add(new MenuItem(getString(R.string.customize_categories), CategoryListActivity.class));
        result.add(new MenuItem(getString(R.string.customize_subtypes), ManageSubTypeActivity.class));
        return result;
    }
}
