/*
 * Settings page that loads the base preferences from XML and then appends a nested screen with a
 * checkbox for every entry type. Each checkbox is keyed by a global type prefix plus the type
 * number and starts checked.
 */
package com.eldetec.ontrack;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.eldetec.ontrack.base.BasePreferenceActivity;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

public class EditPreferencesActivity extends BasePreferenceActivity {

  @Override
  protected void onResume() {
    super.onResume();
    CanOne.logState(getString(R.string.canone_state_settings_page));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.v40_settings);
    addPreferencesFromResource(R.xml.preferences);

    PreferenceScreen homePs = getPreferenceManager().createPreferenceScreen(this);
    getPreferenceScreen().addPreference(homePs);
    homePs.setLayoutResource(R.layout.v40_settings_types);
    // Unlike the history filter page, this loop applies no visibility check, so every type in
    // TYPE_LIST gets a box.
    for (int i = 0; i < EntryTypeFactory.TYPE_LIST.length; i++) {
      CheckBoxPreference box = new CheckBoxPreference(this);

      int type = EntryTypeFactory.TYPE_LIST[i];
      box.setTitle(EntryTypeFactory.getTypeString(type));
      box.setKey(getString(R.string.global_view_type_key_prefix) + type);

      box.setDefaultValue(true);
      homePs.addPreference(box);
    }      
  }

}
