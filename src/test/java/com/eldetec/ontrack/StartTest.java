/*
 * Robolectric tests of the first screens: the launcher, the e-mail prompt and its enrolment call,
 * the v40 home and its menu, the older home and dashboard, opt-out, about and help. One
 * WebServiceStandIn is started before all tests and stopped after them, so its enrolled set and
 * request count carry over between tests. Each test builds its activities fresh and seeds
 * preferences or the database through the helpers below. It reads navigation back through the
 * intents the activity shadow recorded. Tests that wait on the service pump the main looper in a
 * bounded sleep loop.
 */
package com.eldetec.ontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.graphs.GraphsActivity;
import com.eldetec.ontrack.reports.ReportsActivity;
import com.eldetec.ontrack.setup.WelcomeActivity;
import com.eldetec.ontrack.standin.WebServiceStandIn;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.v40.aboutus.AboutUsActivity;
import com.eldetec.ontrack.v40.add.AddActivity;
import com.eldetec.ontrack.v40.aboutus.OptOutActivity;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.ontrack.v40.home.HomeActivity;
import com.eldetec.ontrack.v40.promptemail.PromptEmailActivity;
import com.eldetec.ontrack.v40.setup.SetUnitsActivity;
import com.eldetec.ontrack.v40.views.LineFittingTextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: launcher, e-mail prompt, v40 home, the older start and dashboard, about, help, opt-out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Shared by all tests, so each enrolment test uses its own address and the refusal test
	 * compares request counts before and after instead of absolute values.
	 */
	private static WebServiceStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = WebServiceStandIn.start();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	/**
	 * The default preferences file the screens read; seeding goes through commit so values are in
	 * place before the next activity is built.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the most recently started intent, so repeated calls walk the started screens newest
	 * first; null once none are left.
	 */
	private static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Runs the main looper until the loader has answered and the screen is finishing. */
	private static void waitForFinish(Activity a) throws InterruptedException {
		// At most 1000 rounds of 10 ms; each idle runs whatever the background answer posted to
		// the main looper.
		for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer from the web service", a.isFinishing());
	}

	/**
	 * Returns straight after the click without waiting, so callers can check the screen's
	 * immediate state (title, waiting indicator, popup) before any answer.
	 */
	private static PromptEmailActivity submit(String email, boolean accept) {
		PromptEmailActivity a = Robolectric.buildActivity(PromptEmailActivity.class).setup().get();
		((EditText) a.findViewById(R.id.edtEmail)).setText(email);
		((CheckBox) a.findViewById(R.id.v40_email_prompt_i_accept_checkbox)).setChecked(accept);
		a.findViewById(R.id.v40_email_prompt_submit_btn).performClick();
		return a;
	}

	/**
	 * Each value becomes its own entry dated one minute before now; the helper is opened and
	 * closed on each call.
	 */
	private static void saveGlucose(double... values) {
		DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		for (double value : values) {
			Entry e = new Entry(-1);
			e.setEntryDate(System.currentTimeMillis() - 60000);
			e.setValue(value);
			dbh.getEntryDAO().save(e);
		}
		dbh.close();
	}

	/**
	 * The maximum is stored as the long that type 0's factory makes from the given value in the
	 * current entry context, not as the raw number. The highlight flag is set alongside it, which
	 * the home and dashboard colour checks depend on.
	 */
	private static void setGoalMaximum(double high) {
		EntryContext ec = new EntryContext(RuntimeEnvironment.getApplication());
		prefs().edit().putBoolean(str(R.string.highlight_goal_preference_key), true)
				.putLong(str(R.string.goal_maximum_preference_key), EntryTypeFactory.getInstance(0).toStoredValue(ec, high)).commit();
	}

	@Test
	public void launcherOpensThePrompt() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof OnTrackApplication);
		InitializeActivity a = Robolectric.buildActivity(InitializeActivity.class).setup().get();
		assertEquals(PromptEmailActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void promptEnrolsStoresTheAddressAndOpensHome() throws Exception {
		// A valid address with the terms ticked shows the new-user title and the waiting indicator
		// before any answer. After the answer the address is expected to be enrolled and stored
		// under PREF_KEY_MAIL. Home should then open with history as default and the first-user
		// wizard flag set.
		PromptEmailActivity a = submit("ann@example.com", true);
		assertEquals(str(R.string.prompt_mail_new_title), text(a, R.id.v40_email_promt_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.v40_email_prompt_popup_coso_che_gira).getVisibility());
		waitForFinish(a);
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("DEFAULT_HOME_IS_HISTORY", false));
		assertTrue(standIn.getEnrolled().contains("ann@example.com"));
		assertEquals("ann@example.com", prefs().getString(PromptEmailActivity.PREF_KEY_MAIL, ""));
		assertTrue(prefs().getBoolean("wizard_for_first_user", false));
	}

	@Test
	public void promptRefusesABadAddressAndUntickedTerms() {
		// Baseline of the shared counter; neither refused submit below may reach the service,
		// which the last checks confirm.
		int requests = standIn.getRequestCount();
		PromptEmailActivity a = submit("ann@", true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.v40_email_prompt_popup_container).getVisibility());
		assertEquals(str(R.string.prompt_mail_mail_not_valid), text(a, R.id.v40_email_prompt_popup_textview));
		assertFalse(a.findViewById(R.id.v40_email_prompt_submit_btn).isEnabled());
		a.findViewById(R.id.v40_email_prompt_popup_btn).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.v40_email_prompt_popup_container).getVisibility());

		a = submit("bob@example.com", false);
		assertEquals(str(R.string.prompt_mail_legal_stuff_must_be_accepted), text(a, R.id.v40_email_prompt_popup_textview));
		// Runs anything queued, so a late navigation would still show up in started(a).
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started(a));
		assertEquals(requests, standIn.getRequestCount());
		assertEquals("", prefs().getString(PromptEmailActivity.PREF_KEY_MAIL, ""));
	}

	@Test
	public void userOfTheOlderVersionGetsItsTextsAndNoWizard() throws Exception {
		// A version 6 database: its upgrade on the prompt's first open marks the user.
		DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The helper is closed before the prompt is built, so the prompt opens the file itself and
		// sees the lowered version.
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.setVersion(6);
		dbh.close();
		PromptEmailActivity a = submit("carl@example.com", true);
		assertEquals(str(R.string.prompt_mail_coming_from_30_title), text(a, R.id.v40_email_promt_title));
		waitForFinish(a);
		assertTrue(standIn.getEnrolled().contains("carl@example.com"));
		assertFalse(prefs().getBoolean("wizard_for_first_user", false));
	}

	@Test
	public void registeredUserGoesStraightHome() {
		// A stored address skips the form, so the prompt forwards at once. The home-screen
		// preference set to dashboard turns the history default off.
		prefs().edit().putString(PromptEmailActivity.PREF_KEY_MAIL, "ann@example.com")
				.putString(str(R.string.behavior_home_screen_preference_key), "dashboard").commit();
		PromptEmailActivity a = Robolectric.buildActivity(PromptEmailActivity.class).setup().get();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(home.getBooleanExtra("DEFAULT_HOME_IS_HISTORY", true));
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeShowsGlucoseAveragesRedOutsideTheGoal() {
		// With wizard_done set, home is expected to start no other screen, checked by the last
		// assertion.
		prefs().edit().putBoolean("wizard_done", true).commit();
		setGoalMaximum(140);
		// Worked example: (100 + 200) / 2 = 150, above the 140 maximum, so the daily cell reads
		// 150 in red. Cell 3 also reads 150 because both entries fall inside its range.
		saveGlucose(100, 200);
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView daily = (TextView) h.findViewById(R.id.home_donw_cell_1_tx1);
		assertEquals("150", daily.getText().toString());
		assertEquals(Color.RED, daily.getCurrentTextColor());
		assertEquals("150", text(h, R.id.home_donw_cell_3_tx1));
		assertNull(started(h));
	}

	@Test
	public void addScreenStartsThroughActivitysOwnCreate() {
		// Activity.onCreate, reached only through super.onCreate, reports the new screen
		final Activity[] created = { null };
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle saved) { created[0] = a; }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle saved) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// assertSame: the callback must have seen the very instance built, which happens only if
		// the screen's onCreate chain reaches Activity.onCreate.
		assertSame(Robolectric.buildActivity(AddActivity.class).setup().get(), created[0]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lineFittingTextShrinksOnlyWhileALineWraps() {
		// NATIVE graphics mode gives real font metrics; the view is 300 px wide with wrap-content
		// height.
		LineFittingTextView v = new LineFittingTextView(RuntimeEnvironment.getApplication());
		v.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		v.setText("Average\nglucose");
		float size = v.getTextSize();
		for (int i = 0; i < 3; i++) { // three layout passes, 300 pixels wide
			v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Repeated global-layout dispatches would expose a size that keeps dropping pass after
			// pass.
			v.getViewTreeObserver().dispatchOnGlobalLayout();
		}
		assertEquals(size, v.getTextSize(), 0); // its own line break keeps two lines
		v.setText("Average glucose levels of the last seven, thirty and ninety days");
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.getViewTreeObserver().dispatchOnGlobalLayout();
		// The long sentence has no break of its own and cannot fit 300 px on one line, so a single
		// pass must already lower the size.
		assertTrue(v.getTextSize() < size);
	}

	@Test
	public void homeOpensWizardHistoryAndItsScreens() {
		// The first-user flag together with the history extra makes home start two screens while
		// it is created.
		prefs().edit().putBoolean("wizard_for_first_user", true).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("DEFAULT_HOME_IS_HISTORY", true);
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// Intents come back last started first.
		assertEquals(EditListActivity.class.getName(), started(h));
		assertEquals(SetUnitsActivity.class.getName(), started(h));
		// Each click records one intent, which is popped straight away, so every started() reads
		// only that click's screen.
		h.findViewById(R.id.home_btn_reports).performClick();
		assertEquals(ReportsActivity.class.getName(), started(h));
		h.findViewById(R.id.home_btn_graphs).performClick();
		assertEquals(GraphsActivity.class.getName(), started(h));
		// Set after home is built, so the add button reads this preference at click time;
		// quick_add leads to AddEntryActivity.
		prefs().edit().putString(str(R.string.behavior_add_button_preference_key), "quick_add").commit();
		h.findViewById(R.id.home_add_btn).performClick();
		assertEquals(AddEntryActivity.class.getName(), started(h));
		h.findViewById(R.id.home_top_bar_menu_btn).performClick();
		View menu = h.findViewById(R.id.v40_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Picking an item opens its screen and hides the menu again.
		menu.findViewById(R.id.v40_menu_about).performClick();
		assertEquals(AboutUsActivity.class.getName(), started(h));
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void olderStartOpensWelcomeThenTheChosenHomeScreen() {
		// Fully qualified to tell the older home from the imported v40 HomeActivity. The first
		// build shows the welcome and the second goes to the entry list, so the first run is
		// expected to be remembered. The third follows the dashboard preference.
		com.eldetec.ontrack.HomeActivity a = Robolectric.buildActivity(com.eldetec.ontrack.HomeActivity.class).setup().get();
		assertEquals(WelcomeActivity.class.getName(), started(a));
		a = Robolectric.buildActivity(com.eldetec.ontrack.HomeActivity.class).setup().get();
		assertEquals(EditListActivity.class.getName(), started(a));
		prefs().edit().putString(str(R.string.behavior_home_screen_preference_key), "dashboard").commit();
		a = Robolectric.buildActivity(com.eldetec.ontrack.HomeActivity.class).setup().get();
		assertEquals(DashboardActivity.class.getName(), started(a));
	}

	@Test
	public void dashboardShowsAveragesAndOpensItsScreens() {
		setGoalMaximum(140);
		saveGlucose(120);
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals("120", text(d, R.id.txtDaily));
		// 120 is under the 140 maximum, so the weekly cell keeps the dark text colour.
		assertEquals(d.getResources().getColor(R.color.text_color_dark), ((TextView) d.findViewById(R.id.txtWeekly)).getCurrentTextColor());
		d.findViewById(R.id.btnEdit).performClick();
		assertEquals(EditListActivity.class.getName(), started(d));
		d.findViewById(R.id.btnTools).performClick();
		assertEquals(ToolsActivity.class.getName(), started(d));
		// The daily average becomes (120 + 300) / 2 = 210, above 140, so the rebuilt dashboard
		// shows it in the highlight colour.
		saveGlucose(300);
		d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals(d.getResources().getColor(R.color.highlight_color), ((TextView) d.findViewById(R.id.txtDaily)).getCurrentTextColor());
	}

	@Test
	public void optOutReachesTheOptOutEndpoint() throws Exception {
		// Enrols through the prompt first, which also stores the address that the opt-out form is
		// expected to prefill.
		waitForFinish(submit("dora@example.com", true));
		assertTrue(standIn.getEnrolled().contains("dora@example.com"));
		OptOutActivity o = Robolectric.buildActivity(OptOutActivity.class).setup().get();
		assertEquals("dora@example.com", text(o, R.id.edtEmail));
		// The opt-out screen reuses the prompt's submit button id.
		o.findViewById(R.id.v40_email_prompt_submit_btn).performClick();
		waitForFinish(o);
		assertFalse(standIn.getEnrolled().contains("dora@example.com"));
	}

	@Test
	public void optOutShowsItsWaitingPopupUntilTheAnswer() throws Exception {
		// No address was stored in this test, so the field is typed into directly.
		OptOutActivity o = Robolectric.buildActivity(OptOutActivity.class).setup().get();
		((EditText) o.findViewById(R.id.edtEmail)).setText("nobody@example.com");
		o.findViewById(R.id.v40_email_prompt_submit_btn).performClick();
		View popup = o.findViewById(R.id.v40_email_prompt_popup_container);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals(View.VISIBLE, o.findViewById(R.id.v40_email_prompt_popup_coso_che_gira).getVisibility());
		// an address that is not enrolled is refused: the popup closes and the form comes back
		for (int i = 0; i < 1000 && popup.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Popup gone, button enabled again and the activity still open together mean the user is
		// left on the form.
		assertEquals(View.GONE, popup.getVisibility());
		assertTrue(o.findViewById(R.id.v40_email_prompt_submit_btn).isEnabled());
		assertFalse(o.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndHelpTheMailLink() {
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// The version line is the settings_screen_app_version format filled with 4.0.
		assertEquals(String.format(str(R.string.settings_screen_app_version), "4.0"), text(a, R.id.txtAppVersion));
		a.findViewById(R.id.about_us_item_2).performClick();
		// The second about item opens a view intent, while help's e-mail button goes through a
		// chooser.
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(text(h, R.id.help_text).endsWith(str(R.string.mail_address_help_mail)));
		h.findViewById(R.id.button_email_us).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(h).getNextStartedActivity().getAction());
	}
}
