/*
 * Builds the history-filter settings page: a nested screen with one checkbox for each stored
 * category, a second nested screen with one checkbox for each visible entry type, and a
 * daily/weekly/monthly date-range list. All three are appended to the screen loaded from XML, and
 * their keys (a string-resource prefix plus an id, or a fixed key) are where the preference
 * framework stores the user's choices.
 */
package com.eldetec.ontrack;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.TextView;

import com.eldetec.ontrack.base.BasePreferenceActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.Constants;
import com.torvifen.canone.CanOne;

public class EditListFilterActivity extends BasePreferenceActivity {

  @Override
  protected void onResume() {
    super.onResume();
    CanOne.logState(getString(R.string.canone_state_history_filters_page));
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must run before setContentView, because Android rejects window feature requests once content
    // has been set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.v40_settings);
    TextView pageTitle = (TextView)findViewById(R.id.top_bar_title_tx);
    pageTitle.setText(R.string.v40_text_history_filters);
    // Loads the root screen first, since createFilterPreference appends to getPreferenceScreen(),
    // which has nothing to add to before a hierarchy is set.
    addPreferencesFromResource(R.xml.filterpreferences);
      
    createFilterPreference();
  }
  
  
  private void createFilterPreference() {
      
    // Each nested PreferenceScreen appears as one row using the custom layout, and its checkboxes
    // open when that row is tapped.
    PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
    getPreferenceScreen().addPreference(ps);
    ps.setLayoutResource(R.layout.v40_history_filter_home_categ);

      
    // The helper is closed in the finally block, so it is released even when the category query
    // throws.
    DatabaseHelper dbh = new DatabaseHelper(this);
    try {
      Category categories[] =  dbh.getCategoryDAO().getCategories();
      for (int i = 0; i < categories.length; i++){
        CheckBoxPreference cb = new CheckBoxPreference(this);
        cb.setTitle(categories[i].getName());
        // The key is the category prefix followed by the id, so category 7 is stored under the
        // prefix plus "7".
        cb.setKey(getString(R.string.home_view_category_key_prefix) + categories[i].getId());
        // Defaults to checked, so a category with no saved choice counts as included.
        cb.setDefaultValue(true);
        ps.addPreference(cb);
      }
    } finally {
      dbh.close();
    }

    ps = getPreferenceManager().createPreferenceScreen(this);
    getPreferenceScreen().addPreference(ps);
    ps.setLayoutResource(R.layout.v40_history_filter_home_types);
    
    EntryContext ec = new EntryContext(this);
    for (int i = 0; i < EntryTypeFactory.TYPE_LIST.length; i++) {
      // Only types that EntryTypeFactory reports visible for this context get a checkbox.
      if (EntryTypeFactory.isTypeVisible(ec, EntryTypeFactory.TYPE_LIST[i])) {
        CheckBoxPreference box = new CheckBoxPreference(this);

        int type = EntryTypeFactory.TYPE_LIST[i];
        box.setTitle(EntryTypeFactory.getTypeString(type));
        box.setKey(getString(R.string.home_view_type_key_prefix) + type);

        box.setDefaultValue(true);
        ps.addPreference(box);
      }
    }
    
    ListPreference lp = new ListPreference(this);
    lp.setKey(getString(R.string.home_view_date_range_key));
    
    lp.setLayoutResource(R.layout.v40_history_filter_date_range);
    
    lp.setEntries(new String[] { getString(R.string.daily), getString(R.string.weekly), getString(R.string.monthly) });
    // Entries and values are parallel arrays: the second label (weekly) is stored as the string
    // form of DATE_RANGE_WEEKLY, because ListPreference saves string values.
    lp.setEntryValues(new String[] { Integer.toString(Constants.DATE_RANGE_DAILY), Integer.toString(Constants.DATE_RANGE_WEEKLY), Integer.toString(Constants.DATE_RANGE_MONTHLY)});
    lp.setDialogTitle(R.string.date_range);
    lp.setDefaultValue(Integer.toString(Constants.DATE_RANGE_WEEKLY));
    
    getPreferenceScreen().addPreference(lp);
        
  }
  
}
