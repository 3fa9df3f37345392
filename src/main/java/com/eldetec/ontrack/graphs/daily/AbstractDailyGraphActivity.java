/*
 * Base screen for graphs that plot values across the 24 hours of a day. On create it restores the
 * saved date range. It then either redraws a GraphInfo kept from a configuration change, or shows
 * a progress view and runs the subclass's calculation on an AsyncTask, whose result is drawn on
 * the UI thread. Drawing derives the vertical extent and labels from the data and pushes
 * everything into the LineGraph under its lock. A slide-in menu offers three actions: filter (the
 * date range is saved and the data reloaded), save, and a dark/light color swap stored in shared
 * preferences.
 */
package com.eldetec.ontrack.graphs.daily;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.eldetec.android.activity.ProgressActivity;
import com.eldetec.android.graph.Extent;
import com.eldetec.android.graph.GraphUtil;
import com.eldetec.android.graph.LineGraph;
import com.eldetec.android.graph.LineGraphData;
import com.eldetec.android.graph.LineGraphStyleFactory;
import com.eldetec.ontrack.FilterDialogBuilder;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.graphs.GraphInfo;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.util.Constants;
import com.eldetec.util.DateUtil;

import java.util.Calendar;

public abstract class AbstractDailyGraphActivity extends ProgressActivity {

	private static final int MENU_FILTER = 0;
	private static final int MENU_SAVE = 1;
	private static final int MENU_COLORS = 2;
	private static final String PREFS_DATE_RANGE = "date.range";
	protected static final String PREFS_GRAPH_STYLE_GLOB = "style_glob";
	/**
	 * Static, so the open state is shared by all instances of this class and its subclasses, and
	 * it outlives activity recreation.
	 */
	private static boolean menu_opened = false;	

	private static final int DIALOG_FILTER = 1;
	protected LineGraph graph = null;
	/**
	 * Number of vertical intervals; getVerticalLabels produces one more label than this.
	 */
	private int verticalLabelsSize = 10;

	/**
	 * Last drawn data, returned by onRetainNonConfigurationInstance; null until a graph has been
	 * drawn.
	 */
	private GraphInfo lastGraphInfo = null;
	/**
	 * Date range index used by getBaseCalendar (0 to 3). The default 2 goes back 30 days.
	 */
	private int dateRange = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateRange = getPreferences(MODE_PRIVATE).getInt(PREFS_DATE_RANGE, 2);
		// Non-null only when an earlier instance kept its GraphInfo; null starts a fresh
		// background calculation.
		GraphInfo info = (GraphInfo) getLastNonConfigurationInstance();
		updateGraph(info);
		initMenu();
		showHideMenu();
	}

	@Override
	protected View getMainView() {
		// Created on first call and kept, so later calls return the same view.
		if (graph == null) {
			graph = new LineGraph(this);
		}
		return graph;
	}
	
	protected void menuItemFilterPressed() {
		showDialog(DIALOG_FILTER);
	}
	
	protected void menuItemSavePressed() {
		GraphUtil.saveGraphWithDialog(this, graph, getTitle().toString());
	}
	
	protected void menuItemColorsPressed() {
		swapColors();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the data lets the recreated instance redraw without recalculating. If nothing
		// has been drawn yet this is null, and the new instance reloads.
		return lastGraphInfo;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected boolean isLabelFormattedValue() {
		return true;
	}
	
	protected void setLowHighRange(LineGraph graph) {
		// template method
	}

	public String[] getVerticalLabels(EntryContext ec, Extent extent) {
		String[] verticalLabels = new String[verticalLabelsSize + 1];
		// Example: an extent from 65 to 185 with 10 intervals gives an increment of 12, so the
		// labels are 65, 77, ... 173, then 185.
		float increment = (extent.getMaxY() - extent.getMinY()) / (verticalLabels.length - 1);
		for (int i = 0; i < verticalLabels.length - 1; i++) {
			double value = extent.getMinY() + (i * increment);
			if (isLabelFormattedValue()) {
				verticalLabels[i] = getEntryType().getFormattedValue(ec, value);
			} else {
				verticalLabels[i] = "" + value; 
			}
		}
		// The last label uses maxY directly rather than minY plus ten increments, so float
		// rounding cannot shift it.
		if (isLabelFormattedValue()) {
			verticalLabels[verticalLabels.length - 1] = getEntryType().getFormattedValue(ec, extent.getMaxY());
		} else {
			verticalLabels[verticalLabels.length - 1] = "" + extent.getMaxY();
		}
		return verticalLabels;
	}

	protected Extent calculateExtent(EntryContext ec, LineGraphData[] data, float minValue, float maxValue, int verticalLabelsSize) {
		// The graph counts as having data if at least one series has a non-empty value array.
		boolean hasData = false;
		for (int i = 0; i < data.length; i++) {
			if (data[i].getValues() != null && data[i].getValues().length > 0) {
				hasData = true;
				break;
			}
		}
		if (hasData) {
			int minimum = 0;
			int scale = (int) Math.pow(1, Integer.toString(Math.round(maxValue - minValue)).length());
			minimum = (int) minValue - scale;
			int increment = scale;
			// Example with minValue 70 and maxValue 180: minimum starts at 69, and increment grows
			// until 69 + 10 × increment reaches 180. It stops at 12, giving a maximum of 189.
			while (minimum + (increment * verticalLabelsSize) < maxValue) {
				increment++;
			}
			int maximum = minimum + (increment * verticalLabelsSize);
			// Continuing the example: the span of 120 exceeds the data span of 110 by 10, so
			// difference is 5 and minimum becomes 70 − 5 = 65. This centres the data, and maximum
			// then becomes 65 + 120 = 185.
			int difference = (int) (((maximum - minimum) - (maxValue - minValue)) / 2);
			minimum = -(difference - (int) minValue);
			// Clamped so the axis never starts below zero. Maximum is recomputed afterwards, so
			// the span stays increment × verticalLabelsSize.
			if (minimum < 0) {
				minimum = 0;
			}
			maximum = minimum + (increment * verticalLabelsSize);
			// The horizontal axis runs from 0 to 24 hours.
			return new Extent(0f, minimum, 24f, maximum);
		}
		// With no data, the vertical axis runs from 0 up to the entry type's conversion of 10000.
		return new Extent(0f, 0f, 24f, (float) getEntryType().toActualValue(ec, 10000));
	}

	public String[] getHorizontalLabels() {
		String[] labels = new String[7];
		// Four-hour steps from 0 to 24 fill exactly seven slots: 0:00, 4:00, ... 24:00.
		for (int i = 0; i <= 24; i = i + 4) {
			labels[i / 4] = i + ":00";
		}
		return labels;
	}

	public int getDateRange() {
		return dateRange;
	}

	public void setDateRange(int value) {
		// Choosing the range already in use does nothing, so no reload happens.
		if (this.dateRange != value) {
			this.dateRange = value;
			SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
			edit.putInt(PREFS_DATE_RANGE, dateRange);
			edit.commit();

			// Re-read from preferences after the commit, so the field matches what was stored.
			this.dateRange = getPreferences(MODE_PRIVATE).getInt(PREFS_DATE_RANGE, 2);
			// Passing no data forces a background recalculation for the new range.
			updateGraph();
		}
	}

	private void createGraph(GraphInfo info) {
		EntryContext ec = new EntryContext(this);
		// Stored before drawing, so a configuration change from here on keeps these data.
		lastGraphInfo = info;
		Extent extent = calculateExtent(ec, info.getData(), info.getMinValue(), info.getMaxValue(), verticalLabelsSize);
		String[] hLabels = getHorizontalLabels();
		String[] vLabels = getVerticalLabels(ec, extent);
		// Locked while all setters run, and unlocked in finally so an exception cannot leave the
		// graph locked.
		graph.lock();
		try {
			graph.setData(info.getData(), extent);
			// The style is read from the default shared preferences that all graph screens share,
			// with dark as the fallback.
			graph.setGraphStyle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(PREFS_GRAPH_STYLE_GLOB, LineGraphStyleFactory.DARK_STYLE));
			// Subclass hook, run after the data and style are set; the base version does nothing.
			setLowHighRange(graph);
			graph.setVerticalLabels(vLabels);
			graph.setHorizontalLabels(hLabels);
		} finally {
			graph.unlock();
		}
		// Swaps the progress view for the graph once the graph is filled in.
		showMainView();
	}

	private void updateGraph() {
		updateGraph(null);
	}
	
	private void updateGraph(GraphInfo info) {
		if (info != null) {
			createGraph(info);
		} else {
			AbstractCalculateDataTask runnable = getCalculateDataRunnable();
			// The progress view stays up while the subclass's task runs on the AsyncTask's worker
			// thread.
			showProgressView();
			LoadGraphDataTask task = new LoadGraphDataTask();
			task.execute(new AbstractCalculateDataTask[] { runnable });
		}
	}

	protected Calendar getBaseCalendar() {
		// Starts at the beginning of today and moves to the beginning of tomorrow, then steps back
		// by the range: 1, 7, 30 or 90 days. Example: range 1 gives midnight six days before
		// today, a window of seven days including today. Any other range value leaves the start of
		// tomorrow.
		Calendar base = Calendar.getInstance();
		DateUtil.trimTime(base);
		base.add(Calendar.DAY_OF_YEAR, 1);
		switch (getDateRange()) {
		case 0:
			base.add(Calendar.DAY_OF_YEAR, -1);
			// 1 day
			break;
		case 1:
			base.add(Calendar.DAY_OF_YEAR, -7);
			// 1 week
			break;
		case 2:
			base.add(Calendar.DAY_OF_YEAR, -30);
			// 1 month
			break;
		case 3:
			base.add(Calendar.DAY_OF_YEAR, -90);
			// 3 months
			break;
		}
		return base;
	}

	protected int getMaximumExtent() {
		int result = Constants.getFilterLength(getDateRange());
		// A filter length of 0 is reported as 1.
		if (result == 0) {
			result = 1;
		}
		return result;
	}

	protected int getDaysIncrement() {
		// The day step is 6 for range 2 and 18 for range 3; every other range uses 1.
		int i = 1;
		switch (getDateRange()) {
		case 2:
			i = 6;
			break;
		case 3:
			i = 18;
			break;
		}
		return i;
	}
	
	private class LoadGraphDataTask extends AsyncTask<AbstractCalculateDataTask, Object, GraphInfo> {
		@Override
		protected GraphInfo doInBackground(AbstractCalculateDataTask... params) {
			AbstractCalculateDataTask task = params[0];
			task.execute();
			return new GraphInfo(task.getData(), task.getMinValue(), task.getMaxValue());
		}

		@Override
		protected void onPostExecute(GraphInfo result) {
			// Runs on the UI thread, where the graph and other views can be touched.
			createGraph(result);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_FILTER:
			// The dialog starts from the current range and passes the choice to setDateRange,
			// which saves it and reloads. Ids other than DIALOG_FILTER get no dialog.
			dialog = FilterDialogBuilder.createFilterDialog(this, dateRange, Constants.TYPE_SHORT_FILTER, new FilterDialogBuilder.DateFilterListener() {
				@Override
				public void setDateRange(int dateRange) {
					AbstractDailyGraphActivity.this.setDateRange(dateRange);
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	protected abstract AbstractCalculateDataTask getCalculateDataRunnable();

	public abstract EntryType getEntryType();

	
	private void swapColors() {
		// Toggles from the graph's current style: dark becomes light, and any other style becomes
		// dark. The choice is saved under the global key so other graph screens use it too, and is
		// then applied here.
		final int l_style = graph.getGraphStyle();
		final int l_g_style = (l_style == LineGraphStyleFactory.DARK_STYLE ? LineGraphStyleFactory.LIGHT_STYLE : LineGraphStyleFactory.DARK_STYLE);
		SharedPreferences prefs_glob = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor global_edit = prefs_glob.edit();
		global_edit.putInt(PREFS_GRAPH_STYLE_GLOB, l_g_style);
		global_edit.commit();
		graph.setGraphStyle(l_g_style);
	}
	
	protected void applyColorSettings() {
		SharedPreferences prefs_glob = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int preferred_style = prefs_glob.getInt(PREFS_GRAPH_STYLE_GLOB, LineGraphStyleFactory.LIGHT_STYLE);
		// Any stored value other than light is shown as dark.
		if (preferred_style == LineGraphStyleFactory.LIGHT_STYLE) {
			graph.setGraphStyle(LineGraphStyleFactory.LIGHT_STYLE);
		} else {
			graph.setGraphStyle(LineGraphStyleFactory.DARK_STYLE);
		}
	}
	
	protected void showHideMenu() {
		final View menu_view = findViewById(R.id.v40_menu);
		if (menu_opened) {
			menu_view.setVisibility(View.VISIBLE);
		} else {
			menu_view.setVisibility(View.GONE);
		}
	}
	
	protected void initMenu() {
		// One listener serves every menu view and tells them apart by identity. The top-bar menu
		// button opens the menu. Every other view, including the icon and the background, closes
		// it, and the three buttons then run filter, save or colors.
		final View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View menu_view = findViewById(R.id.v40_menu);
				if (menu_view != null) {
					if (v == findViewById(R.id.top_bar_menu_btn)) {
						menu_opened = true;
						showHideMenu();
					} else {
						menu_opened = false;
						showHideMenu();
						if (v == findViewById(R.id.top_bar_icon)) {
						} else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
							menuItemFilterPressed();
						} else if (v == menu_view.findViewById(R.id.v40_menu_settings)) {
							menuItemSavePressed();
						} else if (v == menu_view.findViewById(R.id.v40_menu_about)) {
							menuItemColorsPressed();
						}
					}
				}
			}
		};
		final View menu_view = findViewById(R.id.v40_menu);
		// The help entry and one separator are hidden. The remaining three buttons are relabeled
		// to match the actions the listener maps them to.
		menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE);
		menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE);
		((Button) menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.filter);
		((Button) menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.save);
		((Button) menu_view.findViewById(R.id.v40_menu_about)).setText(R.string.colors);
		findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
		findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);
		menu_view.findViewById(R.id.v40_menu_about).setOnClickListener(clck_lsnr_4_menu);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only the next back press leaves the screen.
		if (menu_opened) {
			menu_opened = false;
			showHideMenu();
		} else {
			super.onBackPressed();
		}
	}
	
}
