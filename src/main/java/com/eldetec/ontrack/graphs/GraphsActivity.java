/*
 * Hub screen for the graphs. It sets the top-bar title, hides the top-bar menu button, and logs
 * its state through CanOne on each resume. It also gives the base menu activity the list of graph
 * screens. getMenuItems pairs each localized label with the activity class for that graph, in the
 * order they are added, from blood pressure through weight.
 */
package com.eldetec.ontrack.graphs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseMenuActivity;
import com.eldetec.ontrack.graphs.daily.GlucoseDailyGraphActivity;
import com.eldetec.ontrack.graphs.daterange.BPGraphActivity;
import com.eldetec.ontrack.graphs.daterange.DailyAveragesGraphActivity;
import com.eldetec.ontrack.graphs.daterange.ExerciseGraphActivity;
import com.eldetec.ontrack.graphs.daterange.FoodDailyTotalGraphActivity;
import com.eldetec.ontrack.graphs.daterange.GlucoseGraphActivity;
import com.eldetec.ontrack.graphs.daterange.HbA1cGraphActivity;
import com.eldetec.ontrack.graphs.daterange.MedicationGraphActivity;
import com.eldetec.ontrack.graphs.daterange.PulseGraphActivity;
import com.eldetec.ontrack.graphs.daterange.WeightGraphActivity;
import com.eldetec.ontrack.graphs.pie.GlucoseRangeGraphActivity;
import com.torvifen.canone.CanOne;

import java.util.ArrayList;
import java.util.List;

public class GraphsActivity extends BaseMenuActivity {

	@Override
	protected void onResume() {
		// Calls the superclass first, as Activity requires for onResume, before logging the page
		// state.
		super.onResume();

		// Track state
		CanOne.logState(getString(R.string.canone_state_graphs_page));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the layout installed by the superclass containing a top_bar_title view.
		TextView textView = (TextView) findViewById(R.id.top_bar_title);
		textView.setText(R.string.graphs);
		// GONE rather than INVISIBLE, so the button takes no space in the top bar.
		findViewById(R.id.top_bar_menu_btn).setVisibility(View.GONE);
	}

	@Override
	public List<MenuItem> getMenuItems() {
		// A fresh list is built on each call, so a caller may change it without affecting later
		// calls.
		List<MenuItem> menuList = new ArrayList<MenuItem>();
		menuList.add(new MenuItem(getString(R.string.bp_graph), BPGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.glucose_graph), GlucoseGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.daily_averages_graph), DailyAveragesGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.glucose_ranges_graph), GlucoseRangeGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.glucose_time_of_day_graph), GlucoseDailyGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.hba1c_graph), HbA1cGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.exercise_graph), ExerciseGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.medication_graph), MedicationGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.daily_food_total_graph), FoodDailyTotalGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.pulse_graph), PulseGraphActivity.class));
		menuList.add(new MenuItem(getString(R.string.weight_graph), WeightGraphActivity.class));
		return menuList;
	}

}
