/*
 * Setup step that lists entry types with a checkbox each. Each type's on/off state is a boolean in
 * the default SharedPreferences, keyed by a prefix plus that type's EntryTypeFactory.TYPE_LIST
 * entry. The states are read when the adapter is built and written back on Next, before the
 * glucose step opens.
 */
package com.eldetec.ontrack.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.eldetec.android.adapter.CheckBoxAdapter;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.types.EntryTypeFactory;

public class TypesActivity extends BaseSetupActivity {

	private ListView lvTypes;

	private CheckBoxAdapter<String> adapter;
	private String key;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key prefix is set before initialize() because building the adapter already reads
		// preferences with it.
		key = getString(R.string.global_view_type_key_prefix);
		setContentView(R.layout.setup_types);
		initialize();
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		final Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				updateTypePreferences();
				startActivityForResult(new Intent(TypesActivity.this, GlucoseActivity.class), 0);
			}
		});
		lvTypes = (ListView) this.findViewById(R.id.lvTypes);
		adapter = createTypesAdapter();
		lvTypes.setAdapter(adapter);
	}
	
	private void updateTypePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Row i is paired with TYPE_LIST[i], so getTypeStrings() and TYPE_LIST must list the types
		// in the same order.
		for (int i=0; i < adapter.getCount(); i++) {
			editor.putBoolean((key + EntryTypeFactory.TYPE_LIST[i]), adapter.isChecked(i));
		}
		// commit() writes synchronously, so the values are saved before the next step reads them.
		editor.commit();
	}

	private CheckBoxAdapter<String> createTypesAdapter() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String[] types = EntryTypeFactory.getTypeStrings();
		CheckBoxAdapter<String> adapter = new CheckBoxAdapter<String>(this, R.layout.list_item_checkbox, types);
		for (int i=0; i < types.length; i++) {
			// A missing key defaults to true, so on first run every type starts checked.
			adapter.setChecked(i, prefs.getBoolean((key + EntryTypeFactory.TYPE_LIST[i]), true));
		}
		return adapter;
	}

}
