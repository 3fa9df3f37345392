/*
 * Robolectric tests for settings and setup: the glucose unit used in formatting, how goal limits
 * are stored, the older and the newer first-run wizards, and the SliderSelector widget. The
 * wizards are walked by clicking Next, building the screen each step started for a result, and
 * then passing results back up the chain to check that earlier steps finish. What each step wrote
 * is read straight from the default SharedPreferences.
 */
package com.eldetec.ontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldetec.ontrack.preference.EditGlucosePreference;
import com.eldetec.ontrack.setup.AddButtonActivity;
import com.eldetec.ontrack.setup.DonateActivity;
import com.eldetec.ontrack.setup.GlucoseActivity;
import com.eldetec.ontrack.setup.TypesActivity;
import com.eldetec.ontrack.setup.WelcomeActivity;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.types.GlucoseType;
import com.eldetec.ontrack.v40.setup.SetAddBehaviorActivity;
import com.eldetec.ontrack.v40.setup.SetGlucoseRangeActivity;
import com.eldetec.ontrack.v40.setup.SetUnitsActivity;
import com.torvifen.lib.view.SliderSelector;
import com.torvifen.lib.view.SliderSelectorAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Preference keys are string resources, so each key is read through the application.
	 */
	private String key(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	@Test
	public void unitChosenInSettingsChangesFormattedValue() {
		EditPreferencesActivity a = Robolectric.buildActivity(EditPreferencesActivity.class).setup().get();
		GlucoseType glucose = (GlucoseType) EntryTypeFactory.getInstance(0);
		EntryContext ec = new EntryContext(a);
		long stored = glucose.toStoredValue(ec, 108); // 108 mg/dL = 6 mmol/L
		assertEquals("108", glucose.getFormattedValue(ec, glucose.toActualValue(ec, stored)));

		((ListPreference) a.findPreference(key(R.string.glucose_unit_preference_key))).setValue("mmol");
		// Commas are turned into dots so the check also holds in locales that write decimals with
		// a comma.
		assertEquals("6.0", glucose.getFormattedValue(ec, glucose.toActualValue(ec, stored)).replace(',', '.'));
	}

	@Test
	public void goalLimitsAreStoredAsLongs() {
		EditPreferencesActivity a = Robolectric.buildActivity(EditPreferencesActivity.class).setup().get();
		EditGlucosePreference min = (EditGlucosePreference) a.findPreference(key(R.string.goal_minimum_preference_key));
		min.setText("90");
		long stored = prefs.getLong(key(R.string.goal_minimum_preference_key), 0);
		// After "90" is set, the stored long is expected to be negative, while getText still reads
		// back 90.
		assertTrue(stored < 0);
		assertEquals("90", min.getText());
		// a value that is no number keeps the stored goal
		min.setText("abc");
		// The default of 1 differs from the stored value, so this fails if the key was removed or
		// changed by the bad input.
		assertEquals(stored, prefs.getLong(key(R.string.goal_minimum_preference_key), 1));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Starts the activity that a just started, as Android would. */
	private static Activity next(Activity a, Class<?> expected) throws Exception {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return (Activity) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/**
	 * Delivers from's result code and data to to, using from's own intent as the request.
	 */
	private static void returnResult(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	@Test
	public void olderSetupWizardStoresEachChoiceAndClosesOnTheStartScreen() throws Exception {
		// the older start opens the wizard on the first run
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent first = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, first).setup().get();
		click(welcome, R.id.btnNext);
		TypesActivity types = (TypesActivity) next(welcome, TypesActivity.class);
		click(types, R.id.btnNext);
		// After the types step, the first type in TYPE_LIST is expected to be enabled.
		assertTrue(prefs.getBoolean(key(R.string.global_view_type_key_prefix) + EntryTypeFactory.TYPE_LIST[0], false));
		GlucoseActivity glucose = (GlucoseActivity) next(types, GlucoseActivity.class);
		click(glucose, R.id.rdMmol);
		click(glucose, R.id.btnNext);
		assertEquals("mmol", prefs.getString(key(R.string.glucose_unit_preference_key), null));
		AddButtonActivity add = (AddButtonActivity) next(glucose, AddButtonActivity.class);
		click(add, R.id.rdQuick);
		click(add, R.id.btnNext);
		assertEquals("quick_add", com.eldetec.ontrack.util.AddEntryHelper.getAddPreferenceType(add));
		DonateActivity donate = (DonateActivity) next(add, DonateActivity.class);
		click(donate, R.id.btnNext);
		// The donate step starts the history list and finishes.
		assertEquals(EditListActivity.class.getName(), shadowOf(donate).getNextStartedActivity().getComponent().getClassName());
		assertTrue(donate.isFinishing());
		// RESULT_OK closes every earlier step
		returnResult(donate, add);
		assertTrue(add.isFinishing());
		returnResult(add, glucose);
		returnResult(glucose, types);
		returnResult(types, welcome);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void firstRunWizardStoresUnitsRangeAndAddBehaviour() throws Exception {
		Activity units = Robolectric.buildActivity(SetUnitsActivity.class).setup().get();
		click(units, R.id.glucose_unit);
		assertEquals(View.VISIBLE, units.findViewById(R.id.popup_bg_view).getVisibility());
		// Popup item 2 on the units screen chooses mmol.
		click(units, R.id.popup_item_2);
		assertEquals("mmol", prefs.getString(key(R.string.glucose_unit_preference_key), null));
		click(units, R.id.btnNext);
		Activity range = next(units, SetGlucoseRangeActivity.class);

		// a reversed range is refused and nothing is stored
		((EditText) range.findViewById(R.id.low_range_filed)).setText("9");
		((EditText) range.findViewById(R.id.high_range_filed)).setText("4");
		click(range, R.id.btnNext);
		// With low 9 and high 4 nothing is started and no goal is written.
		assertNull(shadowOf(range).peekNextStartedActivityForResult());
		assertFalse(prefs.contains(key(R.string.goal_minimum_preference_key)));

		((EditText) range.findViewById(R.id.high_range_filed)).setText("10");
		click(range, R.id.btnNext);
		// The entered 9 and 10 are stored as 9000 and 10000.
		assertEquals(9000, prefs.getLong(key(R.string.goal_minimum_preference_key), 0));
		assertEquals(10000, prefs.getLong(key(R.string.goal_maximum_preference_key), 0));
		Activity behaviour = next(range, SetAddBehaviorActivity.class);
		// The behaviour screen uses the glucose_unit id for its chooser; item 2 stores quick_add.
		click(behaviour, R.id.glucose_unit);
		click(behaviour, R.id.popup_item_2);
		assertEquals("quick_add", prefs.getString(key(R.string.behavior_add_button_preference_key), null));
		click(behaviour, R.id.btnNext);
		assertTrue(prefs.getBoolean("wizard_done", false));
		assertEquals(4321, shadowOf(behaviour).getResultCode());
		returnResult(behaviour, range);
		// Getting result code 4321 finishes the range screen.
		assertTrue(range.isFinishing());
	}

	@Test
	public void skipEndsTheFirstRunWizard() {
		Activity units = Robolectric.buildActivity(SetUnitsActivity.class).setup().get();
		click(units, R.id.btnSkip);
		assertTrue(prefs.getBoolean("wizard_done", false));
		assertTrue(units.isFinishing());
	}

	@Test
	public void sliderSelectorSelectsTheItemTouched() {
		// Built from attributes; every size of -1 fills the view.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// sizes of -1 fill the view, as a layout would give them
		assertEquals("high", touchAt240(a, new SliderSelector(a, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.bar_width, "-1").addAttribute(R.attr.bar_height, "-1")
				.addAttribute(R.attr.slider_width, "-1").addAttribute(R.attr.slider_height, "-1")
				.addAttribute(R.attr.select_on_click, "true").build())));
	}

	@Test
	public void sliderSelectorMadeFromCodeDrawsWithTheSameDefaults() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SliderSelector slider = new SliderSelector(a);
		assertEquals("high", touchAt240(a, slider));
		// a new adapter with fewer items is drawn at once and starts on its first item
		shadowOf(slider).clearWasInvalidated();
		slider.setAdapter(adapter("only"));
		assertTrue(shadowOf(slider).wasInvalidated());
		assertEquals("only", slider.getSelectedItem());
		slider.setAdapter(adapter());
		// Drawing with an empty adapter must not throw; there is no assertion after it.
		slider.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Adapter over fixed strings whose views are null; only the count and items matter in these
	 * tests.
	 */
	private static SliderSelectorAdapter<String> adapter(final String... items) {
		return new SliderSelectorAdapter<String>() {
			public int getCount() { return items.length; }
			public String getItem(int position) { return items[position]; }
			public View getView(int position, View convertView, ViewGroup parent) { return null; }
			public View getSelectedView(int position, View convertView, ViewGroup parent) { return null; }
		};
	}

	/** Shows low, normal and high on a 300 by 100 slider, draws it and touches it at x 240. */
	private static Object touchAt240(Activity a, SliderSelector slider) {
		slider.setAdapter(adapter("low", "normal", "high"));
		a.setContentView(slider, new ViewGroup.LayoutParams(300, 100));
		// The view is measured and laid out at 300 by 100 here, so the draw and the touches use
		// those bounds.
		slider.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		slider.layout(0, 0, 300, 100);
		// A one-element array lets the anonymous listener record the chosen position.
		final int[] chosen = { -1 };
		slider.setSliderSelectorListener(new SliderSelector.SliderSelectorListener() {
			public void onItemSelected(SliderSelectorAdapter<?> adapter, int position) { chosen[0] = position; }
		});
		slider.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
		// A down and an up at the same point, 10 ms apart, make one tap.
		slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 50, 0));
		slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 240, 50, 0));
		assertEquals(2, chosen[0]);
		return slider.getSelectedItem();
	}
}
