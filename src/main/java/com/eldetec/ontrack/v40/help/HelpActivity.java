/*
 * Shows the help screen: a formatted help text with its first characters in bold and its trailing
 * mail address as a link, plus buttons for a support mail and for online help. The text link and
 * the mail button both call sendEmail, which reads the address stored in onCreate, so the address
 * is set before any click can reach it. Each resume logs the help page state.
 */
package com.eldetec.ontrack.v40.help;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.torvifen.canone.CanOne;

public class HelpActivity extends BaseActivity {

	
	
	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_help_page));
	}
	
	private String mMailAddress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v40_help);
		((Button) findViewById(R.id.button_email_us)).setOnClickListener(new ClickListenerForSupportEmail());
		((Button) findViewById(R.id.help_see_online_help_button)).setOnClickListener(new ClickListenerForOnlineHelp());
		
		TextView textView = (TextView)findViewById(R.id.help_text);
		// Kept in a field because sendEmail reads it later and its length locates the link span.
		mMailAddress = getString(R.string.mail_address_help_mail);
		String text = String.format(getString(R.string.help_page_text), getString(R.string.mail_address_help_mail));
		
		SpannableString ss = new SpannableString(text);
		// Bolds a fixed first 18 characters, so the formatted text must be at least that long or
		// setSpan throws.
		ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// the mail address at the end of the text opens the mail chooser
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				sendEmail();
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(ds.linkColor);
				ds.setUnderlineText(false);
			}
		};
		// The span covers the last mMailAddress.length() characters, so the formatted text must
		// end with the address; a 20-character address in a 300-character text links characters
		// 280 to 300.
		ss.setSpan(clickableSpan, text.length()-mMailAddress.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		ss.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), text.length()-mMailAddress.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textView.setText(ss);
		// Without LinkMovementMethod the ClickableSpan never receives clicks.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private class ClickListenerForSupportEmail implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			sendEmail();
		}
	}
	
	private void sendEmail(){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { mMailAddress });
		// Stays empty if the package lookup fails, so the subject is still built, with a blank
		// version.
		String appVersionName = "";
		try {
			appVersionName = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.mail_address_help_mail_subject) + " ("
						+ Build.MODEL + " - Android "
						+ Build.VERSION.RELEASE + " - App version "
						+ appVersionName + ")");

		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	
	private class ClickListenerForOnlineHelp implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/faq/"));
			startActivity(myIntent);
		}
	}
	
	
}
