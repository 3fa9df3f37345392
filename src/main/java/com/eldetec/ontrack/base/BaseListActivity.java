/*
 * List activity base that replaces the system title bar with the v40_list layout's own top bar.
 * Tapping that bar acts as Back. Start and stop get the shared Flurry and CanOne wiring.
 */
package com.eldetec.ontrack.base;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.eldetec.ontrack.R;
import com.torvifen.canone.CanOne;

public class BaseListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BaseActivityCommon.onCreate(this, savedInstanceState);
        setContentView(R.layout.v40_list);
        
        // onClick() behavior
        final View  topSectionTitle = findViewById(R.id.top_bar_icon_title);
        // The layout must contain top_bar_icon_title, otherwise findViewById returns null and this
        // call throws.
        topSectionTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onBackPressed();
            }
        });
    }
	@Override
	protected void onStart() {
		super.onStart();
		BaseActivityCommon.onStart(this);
		CanOne.open();
	}
	@Override
	protected void onStop() {
		super.onStop();
		BaseActivityCommon.onStop(this);
		CanOne.close();
	}
}
