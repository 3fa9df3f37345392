/*
 * Gates the app on a stored address. onCreate either passes straight to openHome or builds the
 * form. The submit handler validates the input and sets one of three popup flags. formatPopup
 * renders whichever flag is set and locks the form while any flag is set. A valid submit runs
 * enrol, which starts a LoginLoader through the support LoaderManager. EMailSendLoaderHandler then
 * saves the address and opens home, or clears the spinner so the user can retry.
 */
package com.eldetec.ontrack.v40.promptemail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseFragmentActivity;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.v40.factory.AsyncResult;
import com.eldetec.ontrack.v40.gen.entity.EMailSendRequest;
import com.eldetec.ontrack.v40.gen.entity.EMailSendResponse;
import com.eldetec.ontrack.v40.gen.entity.impl.ClientInfoImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.DeviceInfoImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.EMailSendRequestImpl;
import com.eldetec.ontrack.v40.gen.entity.impl.EnrolmentImpl;
import com.eldetec.ontrack.v40.home.HomeActivity;
import com.torvifen.canone.CanOne;
import com.torvifen.lib.device.Installation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The step between the launcher and the v40 home screen. It asks for an e-mail address and the
 * acceptance of the terms, enrols the address with the web service, saves it under PREF_KEY_MAIL
 * and opens home. A user who already gave an address goes on to home at once, since every start
 * (reminders too) passes through here. The popup flags drive formatPopup as in OptOutActivity.
 */
public class PromptEmailActivity extends BaseFragmentActivity {
	/**
	 * A non-empty value here marks the user as enrolled; onCreate tests only its length.
	 */
	public static final String PREF_KEY_MAIL = "prompt_email_mail";
	/** Set by DatabaseHelper.onUpgrade for users of the older version of the app. */
	public static final String PREF_KEY_USER_FROM_30 = "prompt_email_user_from_30";
	/** The versionCode of the manifest. */
	public static final int CODE_REVISION = 40;
	/** Device time zone as an offset from GMT, e.g. "+0100", its id, and the device locale. */
	public static final String TIMEZONE = new SimpleDateFormat("Z", Locale.US).format(new Date());
	/**
	 * These values and TIMEZONE are computed once, when the class is loaded, and are sent
	 * unchanged in every enrolment request.
	 */
	public static final String TIMEZONE_NAME = TimeZone.getDefault().getID();
	public static final String LOCALE = Locale.getDefault().toString();

	/**
	 * The submit handler sets at most one of these flags. formatPopup gives popup_loader priority,
	 * then chooses the legal-terms text or the invalid-address text.
	 */
	private boolean popup_invalid_mail = false;
	private boolean popup_legal_stuff = false;
	private boolean popup_loader = false;
	private SharedPreferences prefs;
	/**
	 * Chooses both the prompt texts and whether a successful enrolment schedules the first-run
	 * wizard.
	 */
	private boolean userFrom30;
	private EditText edtEmail;
	/**
	 * Holds the trimmed address that was sent, so onLoadFinished saves exactly that value.
	 */
	private String email;

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_registration_page));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested after super.onCreate but before any setContentView, the only order in which
		// the window accepts the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing key yields the "" default, so only a saved address skips the form.
		if (prefs.getString(PREF_KEY_MAIL, "").length() > 0) {
			// openHome finishes this activity, and the return keeps the form from being built on a
			// closing screen.
			openHome();
			return;
		}

		// The first open of the database runs its upgrade, which sets PREF_KEY_USER_FROM_30.
		DatabaseHelper dbh = new DatabaseHelper(this);
		dbh.getReadableDatabase();
		dbh.close();
		// Read only after the database open above, so a flag just written by the upgrade is seen.
		userFrom30 = prefs.getBoolean(PREF_KEY_USER_FROM_30, false);

		setContentView(R.layout.v40_email_promt);
		((TextView) findViewById(R.id.v40_email_promt_title)).setText(userFrom30 ? R.string.prompt_mail_coming_from_30_title : R.string.prompt_mail_new_title);
		((TextView) findViewById(R.id.v40_email_promt_text)).setText(userFrom30 ? R.string.prompt_mail_coming_from_30_text : R.string.prompt_mail_new_text);
		final Button read_more_btn = (Button) findViewById(R.id.v40_email_promt_read_more_btn);
		read_more_btn.setText(userFrom30 ? R.string.prompt_mail_coming_from_30_btn_read_more : R.string.prompt_mail_new_btn_read_more);
		read_more_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reveals the full terms once; the button hides itself, so there is no way back to
				// the short form.
				findViewById(R.id.v40_email_prompt_legal_terms_details).setVisibility(View.VISIBLE);
				read_more_btn.setVisibility(View.GONE);
			}
		});

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		final CheckBox accept = (CheckBox) findViewById(R.id.v40_email_prompt_i_accept_checkbox);
		findViewById(R.id.v40_email_prompt_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so stray spaces around an address neither fail the pattern check nor end
				// up in the saved value.
				email = edtEmail.getText().toString().trim();
				// The address is checked before the terms box, so an invalid address is reported
				// even when the box is unchecked.
				if (!isEmailValid(email)) {
					popup_invalid_mail = true;
				} else if (!accept.isChecked()) {
					popup_legal_stuff = true;
				} else {
					popup_loader = true;
					enrol(email);
				}
				// Called in every branch, so each submit shows either an error popup or the
				// spinner.
				formatPopup();
			}
		});
	}

	private void enrol(String email) {
		EnrolmentImpl erlmnt = new EnrolmentImpl(email, "password");
		DeviceInfoImpl devinfo = new DeviceInfoImpl(
				Build.VERSION.RELEASE,
				"android",
				new StringBuilder(String.valueOf(Build.MANUFACTURER)).append(Build.MODEL).toString(),
				"NULL",
				Installation.id(getApplicationContext())
				);
		ClientInfoImpl clinfo = new ClientInfoImpl(CODE_REVISION, TIMEZONE, TIMEZONE_NAME, LOCALE, devinfo);
		Bundle args = new Bundle();
		args.putParcelable("rqst", new EMailSendRequestImpl(erlmnt, clinfo));
		// restartLoader rather than initLoader: LoginLoader keeps its delivered result, so a retry
		// after a failure must discard the old loader to send again.
		getSupportLoaderManager().restartLoader(1, args, new EMailSendLoaderHandler());
	}

	private class EMailSendLoaderHandler implements LoaderManager.LoaderCallbacks<AsyncResult<EMailSendResponse>> {
		@Override
		public Loader<AsyncResult<EMailSendResponse>> onCreateLoader(int id, Bundle args) {
			// The args come from enrol, under the same "rqst" key.
			return new LoginLoader(getApplicationContext(), (EMailSendRequest) args.getParcelable("rqst"));
		}

		@Override
		public void onLoadFinished(Loader<AsyncResult<EMailSendResponse>> loader, AsyncResult<EMailSendResponse> data) {
			popup_loader = false;
			// Success is judged only by the absence of an exception; the response body is not
			// inspected.
			if (data.getException() == null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_KEY_MAIL, email);
				// A new user gets the first-run setup wizard once, from home.
				if (!userFrom30) {
					editor.putBoolean("wizard_for_first_user", true);
				}
				// Committed synchronously, before home starts, so the next launch finds the
				// address and skips the form.
				editor.commit();
				openHome();
			} else {
				// The form comes back as it was, so the address can be sent again.
				formatPopup();
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncResult<EMailSendResponse>> loader) { }
	}

	private void openHome() {
		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		// Home opens the history on top of itself unless the home-screen setting is the dashboard.
		String home = prefs.getString(getString(R.string.behavior_home_screen_preference_key), getString(R.string.behavior_home_screen_preference_default_value));
		// Example: the setting "dashboard" gives false; any other value gives true.
		intent.putExtra("DEFAULT_HOME_IS_HISTORY", !"dashboard".equals(home));
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from home does not return to
		// the form.
		finish();
	}

	/**
	 * Derives the whole popup state from the three flags, so it can be called again after any flag
	 * changes.
	 */
	private void formatPopup() {
		ScrollView global_scroll = (ScrollView) findViewById(R.id.v40_email_prompt_global_scroll);
		Button submit_btn = (Button) findViewById(R.id.v40_email_prompt_submit_btn);
		RelativeLayout popup_all = (RelativeLayout) findViewById(R.id.v40_email_prompt_popup_container);

		if(popup_invalid_mail || popup_legal_stuff || popup_loader) {
			// Consuming every touch stops the form from scrolling under the popup.
			global_scroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			// Disabled so the address can't be changed or sent again while a popup is up.
			edtEmail.setEnabled(false);
			submit_btn.setEnabled(false);
			popup_all.setVisibility(View.VISIBLE);

			TextView popup_txv = (TextView) findViewById(R.id.v40_email_prompt_popup_textview);
			Button popup_btn = (Button) findViewById(R.id.v40_email_prompt_popup_btn);
			// Clears every flag and redraws, which hides the popup. While loading this button is
			// gone, so the spinner can't be dismissed.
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
			if(popup_loader) {
				popup_txv.setVisibility(View.GONE);
				popup_btn.setVisibility(View.GONE);
				popup_coso_che_gira.setVisibility(View.VISIBLE);
			} else {
				popup_txv.setVisibility(View.VISIBLE);
				popup_btn.setVisibility(View.VISIBLE);
				popup_coso_che_gira.setVisibility(View.GONE);
				popup_txv.setText(popup_legal_stuff ? R.string.prompt_mail_legal_stuff_must_be_accepted : R.string.prompt_mail_mail_not_valid);
			}
		} else {
			// Removing the listener gives scrolling back to the form.
			global_scroll.setOnTouchListener(null);

			edtEmail.setEnabled(true);
			submit_btn.setEnabled(true);
			popup_all.setVisibility(View.GONE);
		}
	}
}
