/*
 * Menu screen: a subclass supplies MenuItem entries, each shown as a row by its text, and tapping
 * a row starts that entry's activity class.
 */
package com.eldetec.ontrack.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.eldetec.ontrack.R;

import java.util.List;

public abstract class BaseMenuActivity extends BaseListActivity
{
    private List<MenuItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate has set the v40_list layout, so getListView has a list to
        // attach to.
        initialize();
    }
    
    protected void initialize() {
        items = getMenuItems();
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(this, R.layout.simple_disclosure_list_item_light, R.id.item, items);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the same list the adapter shows, so row 2 launches the
                // third item's activity.
                Intent i = new Intent(BaseMenuActivity.this, items.get(position).getActivityClass());
                startActivity(i);
            }
        });
    }

    public abstract List<MenuItem> getMenuItems();
    
    /**
     * As an inner class, MenuItem needs an enclosing BaseMenuActivity instance. The adapter
     * displays it through toString, which returns the text.
     */
    public class MenuItem {
    	private String text;
    	private Class<?> activity;
    	public MenuItem(String text, Class<?> activityClass) {
    		this.text = text;
    		this.activity = activityClass;
    	}
    	public String getText() {
    		return text;
    	}
    	public Class<?> getActivityClass() {
    		return activity;
    	}
    	@Override
    	public String toString() {
    		return text;
    	}
    }
}
