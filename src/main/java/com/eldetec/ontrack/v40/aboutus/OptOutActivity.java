/*
 * Screen where the user submits an email address to opt out, prefilled with the address stored by
 * PromptEmailActivity. The submit handler validates the address, then either raises an error popup
 * or raises a loading popup and calls optout. optout builds an EMailSendRequestImpl and hands it
 * through a Bundle to a LoginLoader started by the support LoaderManager. All popup state lives in
 * three boolean fields, and formatPopup redraws the whole form from them, so every flag change
 * must be followed by a call to formatPopup.
 */
package com.eldetec.ontrack.v40.aboutus;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseFragmentActivity;
import com.eldetec.ontrack.v40.factory.AsyncResult;
import com.eldetec.ontrack.v40.gen.entity.EMailSendRequest;
import com.eldetec.ontrack.v40.gen.entity.EMailSendResponse;
import com.eldetec.ontrack.v40.gen.entity.impl.ClientInfoImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.DeviceInfoImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.EMailSendRequestImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.EnrolmentImpl;
import com.eldetec.ontrack.v40.promptemail.LoginLoader;
import com.eldetec.ontrack.v40.promptemail.PromptEmailActivity;
import com.torvifen.lib.device.Installation;

public class OptOutActivity extends BaseFragmentActivity {
	/**
	 * Any true flag shows the popup and locks the form. popup_loader outranks the other two, and
	 * popup_legal_stuff outranks popup_invalid_mail when the message is chosen.
	 */
	private boolean popup_invalid_mail = false;
	private boolean popup_legal_stuff = false;
	private boolean popup_loader = false;
	private EditText edtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus_optout);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Falls back to an empty field when no address has been saved under PREF_KEY_MAIL.
		String mail = prefs.getString(PromptEmailActivity.PREF_KEY_MAIL, "");

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtEmail.setText(mail);

		findViewById(R.id.v40_email_prompt_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = edtEmail.getText().toString();
				// The flag is set before formatPopup because formatPopup reads only the fields.
				// The loading popup is shown before optout, so the form is already locked while
				// the request runs.
				if(!PromptEmailActivity.isEmailValid(email)) {
					popup_invalid_mail = true;
					formatPopup();
				} else {
					popup_loader = true;
					formatPopup();
					optout(email);
				}
			}
		});
	}

	private void optout(String email) {
		EnrolmentImpl erlmnt = new EnrolmentImpl(email, "password");
		// The device string joins manufacturer and model with no separator, e.g. "Maker" and "X1"
		// give "MakerX1". String.valueOf turns a null manufacturer into "null" instead of
		// throwing.
		DeviceInfoImpl devinfo = new DeviceInfoImpl(
				Build.VERSION.RELEASE, 
				"android",
				new StringBuilder(String.valueOf(Build.MANUFACTURER)).append(Build.MODEL).toString(),
				"NULL",
				Installation.id(getApplicationContext())
				);
		ClientInfoImpl clinfo = new ClientInfoImpl(
				PromptEmailActivity.CODE_REVISION,
				PromptEmailActivity.TIMEZONE,
				PromptEmailActivity.TIMEZONE_NAME,
				PromptEmailActivity.LOCALE,
				devinfo);
		EMailSendRequestImpl rqst = new EMailSendRequestImpl(erlmnt, clinfo);

		LoaderManager lm = getSupportLoaderManager();
		// Initialize a new Loader instance with a LoaderCallbacks
		Bundle args = new Bundle();
		args.putParcelable("rqst", rqst);
		// restartLoader with the fixed id 1 replaces any loader already registered under that id,
		// so each valid submit starts a fresh request instead of reusing an earlier result.
		lm.restartLoader(1, args, new EMailOptOutLoaderHandler());						
	}

	private class EMailOptOutLoaderHandler implements LoaderManager.LoaderCallbacks<AsyncResult<EMailSendResponse>> {
		@Override
		public Loader<AsyncResult<EMailSendResponse>> onCreateLoader(int id, Bundle args) {
			// Reads back the request stored under the same "rqst" key that optout used. The optout
			// flag is set on the loader before it is returned to the LoaderManager.
			EMailSendRequest rqst = (EMailSendRequest) args.getParcelable("rqst");
			LoginLoader ld = new LoginLoader(getApplicationContext(), rqst);
			ld.optout = true;
			return ld;
		}

		@Override
		public void onLoadFinished(Loader<AsyncResult<EMailSendResponse>> loader, AsyncResult<EMailSendResponse> data) {
			// The waiting popup closes with the answer. Only a result without an exception closes
			// the screen; on failure the form comes back.
			popup_loader = false;
			formatPopup();
			if (data.getException() == null) {
				OptOutActivity.this.finish();
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncResult<EMailSendResponse>> loader) { }
	}				

	private void formatPopup() {
		ScrollView global_scroll = (ScrollView) findViewById(R.id.v40_email_prompt_global_scroll);
		EditText email_txf = (EditText) findViewById(R.id.edtEmail);
		Button submit_btn = (Button) findViewById(R.id.v40_email_prompt_submit_btn);
		RelativeLayout popup_all = (RelativeLayout) findViewById(R.id.v40_email_prompt_popup_container);

		if(popup_invalid_mail || popup_legal_stuff || popup_loader) {
			// Consuming every touch stops the scroll view from scrolling while a popup covers the
			// form.
			global_scroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			email_txf.setEnabled(false);
			submit_btn.setEnabled(false);
			popup_all.setVisibility(View.VISIBLE);

			TextView popup_txv = (TextView) findViewById(R.id.v40_email_prompt_popup_textview);
			Button popup_btn = (Button) findViewById(R.id.v40_email_prompt_popup_btn);
			// The dismiss button clears all three flags, so the redraw takes the else branch and
			// unlocks the form.
			popup_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup_invalid_mail = false;
					popup_legal_stuff = false;
					popup_loader = false;
					formatPopup();
				}
			});

			ProgressBar popup_coso_che_gira = (ProgressBar) findViewById(R.id.v40_email_prompt_popup_coso_che_gira);

			// While loading, only the progress bar shows and the dismiss button is hidden, so this
			// popup closes only through onLoadFinished.
			if(popup_loader) {
				popup_txv.setVisibility(View.GONE);
				popup_btn.setVisibility(View.GONE);
				popup_coso_che_gira.setVisibility(View.VISIBLE);
			} else {
				popup_txv.setVisibility(View.VISIBLE);
				popup_btn.setVisibility(View.VISIBLE);
				popup_coso_che_gira.setVisibility(View.GONE);

				if(popup_legal_stuff) {
					popup_txv.setText(getApplicationContext().getResources().getString(R.string.prompt_mail_legal_stuff_must_be_accepted));
				} else {
					popup_txv.setText(getApplicationContext().getResources().getString(R.string.prompt_mail_mail_not_valid));
				}
			} 
		} else {
			// Removing the listener restores normal scrolling.
			global_scroll.setOnTouchListener(null);

			email_txf.setEnabled(true);
			submit_btn.setEnabled(true);
			popup_all.setVisibility(View.GONE);
		}
	}
}
