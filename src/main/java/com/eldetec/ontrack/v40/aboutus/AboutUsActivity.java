/*
 * Title-less about screen that shows the app's version name and two rows, each opening a fixed web
 * page in whatever app handles ACTION_VIEW. onCreate wires the rows to the two private listener
 * classes and fills in the version text. onResume passes the page's state string to
 * CanOne.logState every time the screen returns to the foreground.
 */
package com.eldetec.ontrack.v40.aboutus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.torvifen.canone.CanOne;

public class AboutUsActivity extends BaseActivity
{
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_about_page));
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v40_about_us);

		findViewById(R.id.about_us_item_1).setOnClickListener(new ClickListenerForAboutMedivo());
        findViewById(R.id.about_us_item_2).setOnClickListener(new ClickListenerForLegalTerm1());

        //Capture the layout's TextView and set the string as its text
        String version = "";
        try {
        		// versionName is read from the installed package's own info. If the lookup throws,
        		// version stays empty and the label is formatted with a blank version.
        		version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        TextView txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
        txtAppVersion.setText(String.format(getString(R.string.settings_screen_app_version), version));

	}

	private class ClickListenerForAboutMedivo implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/ontrack/"));
            startActivity(myIntent);
		}
	}

    private class ClickListenerForLegalTerm1 implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/mobile-applications-terms-service/"));
            startActivity(myIntent);
        }
    }

}
