/*
 * Shows a line graph of entries over a selectable date range, with a slide-in menu for filter,
 * lines, legend, colors and save. On start it reuses the GraphInfo kept across a configuration
 * change. If there is none, it runs the subclass's calculate task in a LoadGraphDataTask off the
 * UI thread and hands the result to createGraph. createGraph derives the y extent and both label
 * sets, applies saved display settings inside the graph's lock, and keeps the GraphInfo for
 * onRetainNonConfigurationInstance. Lines, legend and date range live in this activity's own
 * preferences, while the color style lives in the default shared preferences.
 */
package com.eldetec.ontrack.graphs.daterange;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class AbstractTimeGraphActivity extends ProgressActivity {
	private static final int DIALOG_FILTER = 0;
	
	protected LineGraph graph;
	
	private static final String PREFS_LINES = "lines";
	private static final String PREFS_LEGEND = "legend";
	private static final String PREFS_DATE_RANGE = "date.range";
	
	protected static final String PREFS_GRAPH_STYLE_GLOB = "style_glob";

	/**
	 * Date range index, read from and written to PREFS_DATE_RANGE. It picks the base date in
	 * getBaseCalendar and the label step in getDaysIncrement.
	 */
	private int dateRange = 2;
	
	/**
	 * Number of vertical intervals; getVerticalLabels produces one more label than this.
	 */
	private int verticalLabelsSize = 10;	
	
	/**
	 * Holds the last shown data so a recreated activity can redraw without querying again.
	 */
	private GraphInfo lastGraphInfo = null;

	private static final int MENU_FILTER = 0;
	private static final int MENU_LINES  = 1;
	private static final int MENU_LEGEND = 2;
	private static final int MENU_SAVE   = 3;
	private static final int MENU_COLORS = 4;

	/**
	 * Static, so the open state is shared by every instance of every subclass and outlives a
	 * recreated activity. showHideMenu applies it.
	 */
	private static boolean menu_opened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dateRange = getPreferences(0).getInt(PREFS_DATE_RANGE, 2);
		// Null on a fresh start, which makes updateGraph start a background load.
		GraphInfo info = (GraphInfo) getLastNonConfigurationInstance();
		updateGraph(info);
		
		initMenu();
		showHideMenu();
	}

	@Override
	protected View getMainView() {
		if (graph == null) graph = new LineGraph(this);
		return graph;
	}

	protected void menuItemFilterPressed() {
		showDialog(DIALOG_FILTER);		
	}

	/**
	 * Flips the graph setting and saves the new value so the next createGraph restores it.
	 */
	protected void menuItemLinesPressed() {
		graph.setValueLines(!graph.isValueLines());
		
		SharedPreferences.Editor edit = getPreferences(0).edit();
		edit.putBoolean(PREFS_LINES, graph.isValueLines());
		edit.commit();		
	}

	protected void menuItemLegendPressed() {
		graph.setLegendVisible(!graph.isLegendVisible());
		
		SharedPreferences.Editor edit = getPreferences(0).edit();
		edit.putBoolean(PREFS_LEGEND, graph.isLegendVisible());
		edit.commit();		
	}

	protected void menuItemSavePressed() {
		GraphUtil.saveGraphWithDialog(AbstractTimeGraphActivity.this, graph, getTitle().toString());		
	}

	protected void menuItemColorsPressed() {
		swapColors();
	}

	/**
	 * Hands the current data to the next instance, which receives it through
	 * getLastNonConfigurationInstance in onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return lastGraphInfo;
	}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);		
}

protected boolean isLabelFormattedValue() {
	return true;
}

/**
 * Splits the extent into equal steps. For example, minY 65, maxY 145 and 10 intervals give an
 * increment of 8 and labels 65, 73 … 137. The last label is taken straight from maxY as 145.
 */
public String[] getVerticalLabels(EntryContext ec, Extent extent) {
	String[] result = new String[verticalLabelsSize + 1];

	float increment = (extent.getMaxY() - extent.getMinY()) / (result.length - 1);

	for (int i = 0; i < result.length - 1; i++)
	{
		double value = extent.getMinY() + i * increment; 
		// Formatted labels go through the entry type; otherwise the raw number is printed.
		if (isLabelFormattedValue())
			result[i] = getEntryType().getFormattedValue(ec, value);
		else
			result[i] = "" + value;
	}

	if (isLabelFormattedValue())
		result[result.length - 1] = getEntryType().getFormattedValue(ec, extent.getMaxY());
	else
		result[result.length - 1] = "" + extent.getMaxY();

	return result;
}

/**
 * Finds a whole-number y range that holds the data and splits into verticalLabelsSize equal steps.
 * For example, with min 70, max 140 and 10 intervals, minY is 69 and the loop stops at y 8, since
 * 69 + 80 = 149 ≥ 140. shiftY is then (80 - 70) / 2 = 5, so minY becomes 65 and maxY 145,
 * centering the data. With no points in any series, the range runs from 0 to the entry type's
 * actual value of 10000.
 */
protected Extent calculateExtent(EntryContext ec, LineGraphData[] data, float minValue,
								float maxValue, int verticalLabelsSize) {
	boolean empty = true;
	// Stops at the first series that has at least one point.
	for (int i = 0; i < data.length && empty; i++)
	{
		if (data[i].getValues() != null && data[i].getValues().length > 0) empty = false;
	}
	
	if (empty == false)
	{		
		int prescale = 1;
		// Math.pow with base 1 is 1 for any length, so exponent is always 1.
		int exponent = (int) Math.pow(prescale, Integer.toString(Math.round(maxValue-minValue)).length());
		int minY = (int) minValue - exponent;
		int y = exponent;

		while ((minY + y * verticalLabelsSize) < maxValue) y++;

		float maxY = minY + y * verticalLabelsSize;
		// center the data range within the labelled range
		int shiftY = (int) ((maxY - minY - (maxValue - minValue)) / 2.);
		minY = (int) minValue - shiftY;
		// Clamps the bottom at 0. maxY is recomputed from the clamped minY, so the step size y
		// stays the same.
		if (minY < 0) minY = 0;

		maxY = minY + y * verticalLabelsSize;

		return new Extent(0, minY, getMaximumExtent(), maxY);
	}
	else
	{
		return new Extent(0, 0, getMaximumExtent(), (float)getEntryType().toActualValue(ec, 10000L));
	}
}

/**
 * Hook called inside the graph lock in createGraph, before the labels are set; subclasses can
 * override it to adjust the graph.
 */
protected void setLowHighRange(LineGraph graph) {
	//by default does nothing
}

/**
 * Returns the base date followed by one label every getDaysIncrement days. For example, an
 * increment of 6 and an extent of 30 give 30 / 6 = 5 steps and 6 labels. This class's
 * getBaseCalendar returns a new Calendar on each call, so advancing it here changes nothing else.
 */
public String[] getHorizontalLabels() {

	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
	ArrayList<String> labels = new ArrayList<String>();
	Calendar calendar = getBaseCalendar();

	int increment = getDaysIncrement();
	int max = getMaximumExtent();

	labels.add(sdf.format(calendar.getTime()));

	for (int i = 0; i < max/increment; i++)
	{
		calendar.add(Calendar.DAY_OF_YEAR, +increment);				
		labels.add(sdf.format(calendar.getTime()));
	}

	return labels.toArray(new String[labels.size()]);
}

public int getDateRange()
{
	return dateRange;		
}

/**
 * Ignores a repeated value. Otherwise it saves the value, reads it back and reloads the graph from
 * the database.
 */
public void setDateRange(int value)
{
	if (dateRange != value) {
		dateRange = value;
		
		SharedPreferences.Editor edit = getPreferences(0).edit();
		edit.putInt(PREFS_DATE_RANGE, dateRange);
		edit.commit();
		
		dateRange = getPreferences(0).getInt(PREFS_DATE_RANGE, 2);		
		updateGraph();
	}
}

/**
 * The extent comes first because the vertical labels are derived from it.
 */
private void createGraph(GraphInfo info)
{
	EntryContext ec = new EntryContext(this);
	lastGraphInfo = info;
	
	Extent extent = calculateExtent(ec, info.getData(), info.getMinValue(), info.getMaxValue(), verticalLabelsSize);
	
	String[] hLabels = getHorizontalLabels();
	String[] vLabels = getVerticalLabels(ec, extent);
	
	// unlock sits in finally, so the graph is not left locked if a setter throws.
	graph.lock();
	try {					
		graph.setData(info.getData(), extent);
		graph.setValueLines(getPreferences(0).getBoolean(PREFS_LINES, true));		
		graph.setLegendVisible(getPreferences(0).getBoolean(PREFS_LEGEND, false));
		// The style comes from the default shared preferences that swapColors writes, with
		// DARK_STYLE when unset.
		graph.setGraphStyle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(PREFS_GRAPH_STYLE_GLOB, LineGraphStyleFactory.DARK_STYLE));
		setLowHighRange(graph);
		graph.setVerticalLabels(vLabels);
		graph.setHorizontalLabels(hLabels);
	}
	finally
	{
		graph.unlock();
	}

	// Replaces the progress view shown by updateGraph.
	showMainView();
}

private void updateGraph()
{
	updateGraph(null);
}

private void updateGraph(GraphInfo info)
{
	// Retained data is drawn directly. Otherwise a new task is loaded in the background, with the
	// progress view showing until onPostExecute draws the result.
	if (info != null)
		createGraph(info);
	else {
		AbstractCalculateDataTask runnable = getCalculateDataRunnable();

		showProgressView();

		LoadGraphDataTask task = new LoadGraphDataTask();
		task.execute(runnable);	           	        	
	}
}

/**
 * Starts from the trimmed current date plus one day, then steps back by the range. The net offsets
 * are 0 days for range 0, 6 for 1, 29 for 2, 89 for 3, 179 for 4 and 364 for 5. Any other value
 * leaves the date one day ahead.
 */
protected Calendar getBaseCalendar()
{
	Calendar baseCalendar = Calendar.getInstance();
	DateUtil.trimTime(baseCalendar);
	baseCalendar.add(Calendar.DAY_OF_YEAR, 1);

	switch(getDateRange())
	{
		case 0:
			baseCalendar.add(Calendar.DAY_OF_YEAR, -1);
			break;
		case 1:
			baseCalendar.add(Calendar.DAY_OF_YEAR, -7);
			break;
		case 2:
			baseCalendar.add(Calendar.DAY_OF_YEAR, -180 / 6);
			break;
		case 3:
			baseCalendar.add(Calendar.DAY_OF_YEAR, -180/2);
			break;
		case 4:
			baseCalendar.add(Calendar.DAY_OF_YEAR, -180);
			break;
		case 5:
			baseCalendar.add(Calendar.DAY_OF_YEAR, -365);
			break;
	}

	return baseCalendar;
}

/**
 * Length of the x axis taken from Constants for the current range. A value of 0 becomes 1, so the
 * extent is never zero wide.
 */
protected int getMaximumExtent() {
	int result = Constants.getFilterLength(getDateRange());
	if (result == 0) result = 1;

	return result;		
}

/**
 * Filter type passed to the filter dialog; subclasses may return another.
 */
protected int getFilterType() {
	return Constants.TYPE_LONG_FILTER;		
}

/**
 * Days between horizontal labels: 1 for ranges 0, 1 and any unlisted value, 6 for 2, 18 for 3, 36
 * for 4 and 73 for 5.
 */
protected int getDaysIncrement() {
	int result = 1;

	switch(getDateRange())
	{
		case 2:
			result = 180 / 30;
			break;
		case 3:
			result = 180/10;
			break;
		case 4:
			result = 180/5;
			break;
		case 5:
			result = 365/5;
			break;
	}

	return result;		
}

/**
 * Called by updateGraph on each load, and the returned task runs on a background thread.
 */
protected abstract AbstractCalculateDataTask getCalculateDataRunnable();

/**
 * doInBackground runs the calculate task off the UI thread and packs its data, min and max into a
 * GraphInfo. onPostExecute runs on the UI thread and draws it. Only params[0] is used.
 */
private class LoadGraphDataTask extends AsyncTask<AbstractCalculateDataTask, Object, GraphInfo> {

	@Override
	protected GraphInfo doInBackground(AbstractCalculateDataTask... params) {
		AbstractCalculateDataTask task = params[0];
		task.execute();
		
		return new GraphInfo(task.getData(), task.getMinValue(), task.getMaxValue());
	}
	
	@Override
	protected void onPostExecute(GraphInfo result) {
		createGraph(result);
	}
	
}

//////////////////////////////////////////////////////////////////////// 
// Dialogs 
////////////////////////////////////////////////////////////////////////

@Override
protected Dialog onCreateDialog(int id) {
	// Builds the filter dialog with the current range, and its listener routes the chosen range to
	// setDateRange. Unknown ids yield null.
	Dialog dialog;

	switch(id) {
	case DIALOG_FILTER:
		dialog = FilterDialogBuilder.createFilterDialog(this, 
				dateRange, 
				getFilterType(), 
				new FilterDialogBuilder.DateFilterListener() {

			@Override
			public void setDateRange(int dateRange) {
				AbstractTimeGraphActivity.this.setDateRange(dateRange);
			}
		});
		break;
	default:
		dialog = null;
		break;
	}
	return dialog;
}

/**
 * Toggles between DARK and LIGHT, with any other style becoming DARK. The choice is saved globally
 * so other graph activities pick it up.
 */
private void swapColors()
{
	int style = graph.getGraphStyle();
	
	if(graph.getGraphStyle() == LineGraphStyleFactory.DARK_STYLE)
	{
		style = LineGraphStyleFactory.LIGHT_STYLE;
	}
	else
	{
		style = LineGraphStyleFactory.DARK_STYLE;		
	}
	
	//global
	SharedPreferences global_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	SharedPreferences.Editor global_edit = global_preferences.edit();
	global_edit.putInt(PREFS_GRAPH_STYLE_GLOB, style);
	global_edit.commit();
	
	graph.setGraphStyle(style);
}

protected void applyColorSettings()
{
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	// An unset style reads as LIGHT_STYLE here, and any saved value other than LIGHT_STYLE shows
	// DARK_STYLE.
	int preferred_style = prefs.getInt(PREFS_GRAPH_STYLE_GLOB, LineGraphStyleFactory.LIGHT_STYLE);

	if (preferred_style == LineGraphStyleFactory.LIGHT_STYLE)
	{
		graph.setGraphStyle(LineGraphStyleFactory.LIGHT_STYLE);
	}
	else
	{
		graph.setGraphStyle(LineGraphStyleFactory.DARK_STYLE);
	}
}


/**
 * Shows or hides the menu view to match the static flag.
 */
protected void showHideMenu()
{
	View menu_view = findViewById(R.id.v40_menu);
	if(menu_opened)
	{
		menu_view.setVisibility(View.VISIBLE);
	}
	else
	{
		menu_view.setVisibility(View.GONE);
	}
}

/**
 * One listener serves every menu view. The top bar menu button opens the menu, and any other view
 * closes it and then acts by identity. The buttons are relabelled so tools toggles lines, settings
 * toggles the legend, about swaps colors, help saves and extra_1 opens the filter. The top bar
 * icon and the background only close the menu.
 */
protected void initMenu()
{
	View.OnClickListener clck_lsnr_4_menu = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			View menu_view = findViewById(R.id.v40_menu);
			if(menu_view != null)
			{
				if(v == findViewById(R.id.top_bar_menu_btn))
				{
					menu_opened = true;
					showHideMenu();
				}
				else
				{
					menu_opened = false;
					showHideMenu();
					if(v == findViewById(R.id.top_bar_icon))
					{
					}
					else
					if(v == menu_view.findViewById(R.id.v40_menu_tools))
					{
						menuItemLinesPressed();
					}
					else
					if(v == menu_view.findViewById(R.id.v40_menu_settings))
					{
						menuItemLegendPressed();
					}
					else
					if(v == menu_view.findViewById(R.id.v40_menu_about))
					{
						menuItemColorsPressed();
					}
					else
					if(v == menu_view.findViewById(R.id.v40_menu_help))
					{
						menuItemSavePressed();
					}
					else
					if(v == menu_view.findViewById(R.id.v40_menu_extra_1))
					{
						menuItemFilterPressed();
					}					
				}
			}
		}		
	};

	View menu_view = findViewById(R.id.v40_menu);
	
	menu_view.findViewById(R.id.v40_menu_extra_1).setVisibility(View.VISIBLE);
	menu_view.findViewById(R.id.v40_menu_extra_1_separator).setVisibility(View.VISIBLE);

	((Button)menu_view.findViewById(R.id.v40_menu_extra_1)).setText(R.string.filter);
	((Button)menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.lines);
	((Button)menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.legend);
	((Button)menu_view.findViewById(R.id.v40_menu_about)).setText(R.string.colors);
	((Button)menu_view.findViewById(R.id.v40_menu_help)).setText(R.string.save);

	findViewById(R.id.top_bar_icon).setOnClickListener(clck_lsnr_4_menu);
	findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);

	menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
	menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
	menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);
	menu_view.findViewById(R.id.v40_menu_about).setOnClickListener(clck_lsnr_4_menu);
	menu_view.findViewById(R.id.v40_menu_help).setOnClickListener(clck_lsnr_4_menu);

	menu_view.findViewById(R.id.v40_menu_extra_1).setOnClickListener(clck_lsnr_4_menu);
}

@Override
public void onBackPressed() {
	// Back first closes an open menu and only leaves the activity when the menu is already closed.
	if(menu_opened)
	{
		menu_opened = false;
		showHideMenu();
	}
	else
	{
		super.onBackPressed();
	}
}
/**
 * Entry type used to format vertical labels and to size the empty-data extent.
 */
public abstract EntryType getEntryType();
}
