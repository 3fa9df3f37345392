/*
 * Lists the entry type names from EntryTypeFactory. A tap opens SubTypeListActivity with the
 * tapped position as an int extra. That position is the index in the getTypeStrings array, so the
 * receiving screen must read it against the same ordering. onResume logs a CanOne state each time
 * the screen comes to the front, not only when it is first created.
 */
package com.eldetec.ontrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldetec.ontrack.base.BaseListActivity;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.torvifen.canone.CanOne;

public class ManageSubTypeActivity extends BaseListActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		
		CanOne.logState(getString(R.string.canone_state_manage_subtypes_page));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		TextView txtTitle = (TextView)findViewById(R.id.top_bar_title);
		
		txtTitle.setText(R.string.title_manage_subtypes);
		
		View btnMenu = findViewById(R.id.top_bar_menu_btn);
		
		btnMenu.setVisibility(View.GONE);
		
		// Setup the header text view...
		TextView header = (TextView)getLayoutInflater().inflate(R.layout.list_header, null);
		
		header.setText(R.string.manage_subtypes_header);

		// The array order sets the positions that are sent as the type extra.
		String[] types = EntryTypeFactory.getTypeStrings();

		// Use our own list item layout to show the arrow...
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_disclosure_list_item_light, R.id.item, types);
		
		// Bind the data to the list...		
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
				{
					Intent intent = new Intent(ManageSubTypeActivity.this, SubTypeListActivity.class);
					
					intent.putExtra("com.eldetec.ontrack.type", position);
					
					startActivity(intent);
				}
			});
	}
}
