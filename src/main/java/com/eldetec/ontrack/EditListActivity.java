/*
 * Shows the entries that fall in a date window ending on a selected day, with the window length
 * (daily, weekly or monthly) read from preferences. The adapter holds the window's start and end,
 * and setStartEndRange is the path that recomputes them, builds the SQL from the window plus
 * category and type filters, loads the rows and refreshes the navigation buttons. Results from the
 * add and edit screens are merged into the adapter in place, while the filter and preferences
 * screens trigger a full reload. Database work opens its own DatabaseHelper and closes it in a
 * finally block, and a static flag tracks whether the slide-in menu is shown.
 */
package com.eldetec.ontrack;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.AddEntryHelper;
import com.eldetec.ontrack.util.Constants;
import com.eldetec.ontrack.v40.help.HelpActivity;
import com.eldetec.util.DateUtil;
import com.torvifen.canone.CanOne;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EditListActivity extends BaseActivity {

    /**
     * Bundle key for the viewed end date; onSaveInstanceState writes it only when the end date is
     * not today, and onCreate and onRestoreInstanceState read it back.
     */
    private static final String STATE_KEY_SELECTED_DATE = "com.eldetec.ontrack.selectedDate";

    private static final int DIALOG_DATE = 0;

    private static final int MENU_FILTER = Menu.FIRST;

    /**
     * Context menu item id added by the list's context menu listener and matched in
     * onContextItemSelected.
     */
    private static final int MENU_DELETE_ENTRY = Menu.FIRST + 1;

    private static final int MENU_ADD = Menu.FIRST + 2;

    private static final int MENU_QUICK_ADD = Menu.FIRST + 3;

    private static final int MENU_HOME = Menu.FIRST + 4;

    /**
     * Short date and time format used for the context menu header of a long-pressed entry.
     */
    private static final DateFormat DISPLAY_DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Filled by updateCategories; getCategoryFilter walks this array, so initializeComponents
     * loads it before the first query is built.
     */
    private Category[] categories = null;

    private SubType[] subTypes = null;

    /**
     * Request code for the filter screen; onActivityResult treats it the same as request code 1,
     * the preferences screen, by re-running the query.
     */
    private static final int ACTIVITY_FILTER = 5;

    ImageButton btnAdd = null;

    ImageButton btnPrevious = null;

    ImageButton btnNext = null;

    Button btnDatePicker = null;

    private StickyListHeadersListView lvEntries;

    /**
     * Owns the displayed entries and the start and end of the date window; it is created in
     * initializeComponents, so every method that reads the range relies on that having run.
     */
    private EntryListAdapter adapter = null;

    /**
     * Receives the date chosen in the DIALOG_DATE picker; assigned in initializeComponents.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener;

    /**
     * Holds one of the Constants.DATE_RANGE_* values parsed from a preference string. A value
     * matching none of the three cases leaves the start range untouched in setStartEndRange and
     * makes nextDate and previousDate do nothing.
     */
    private int currentDateRange = 0;

    /* This will be called when Activity gets to be visible. */
    @Override
    protected void onResume() {
        super.onResume();

        CanOne.logState(getString(R.string.canone_state_history_page));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to custom title bar & load layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested first because Android requires requestWindowFeature to
        // come before setContentView.
        setContentView(R.layout.home);

        // added filter button
        findViewById(R.id.top_bar_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen returns under ACTIVITY_FILTER, and onActivityResult then
                // rebuilds the query.
                startActivityForResult(new Intent(getApplicationContext(), EditListFilterActivity.class),
                        ACTIVITY_FILTER);

            }
        });

        // Wires the menu listeners, then applies the static open/closed flag, so a menu left open
        // by an earlier instance shows open again.
        initMenu();
        showHideMenu();

        // Get DB helper & initialize UI
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        try {
            // Must run before setStartEndRange, because it creates the adapter that
            // setStartEndRange writes the range into and loads the categories that the filter SQL
            // reads.
            initializeComponents(databaseHelper);
            // Defaults to now, which setStartEndRange trims to today; a saved end date replaces it
            // after recreation.
            long dateToView = System.currentTimeMillis();
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_SELECTED_DATE)) {
                dateToView = savedInstanceState.getLong(STATE_KEY_SELECTED_DATE);
            }
            setStartEndRange(databaseHelper, dateToView);
            lvEntries.setAdapter(adapter);
        } finally {
            // Closed even if loading throws; the overloads that take a helper never close it
            // themselves.
            databaseHelper.close();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate has already loaded the saved date, so this reloads the same range; the adapter
        // check skips the reload if onCreate did not create the adapter.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_SELECTED_DATE)) {
            // Reload the appropriate date range
            long dateToView = savedInstanceState.getLong(STATE_KEY_SELECTED_DATE);
            if (adapter != null) {
                setStartEndRange(dateToView);
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Do not save the date if we are viewing today
        Calendar c = Calendar.getInstance();
        // Today's date is trimmed the same way setStartEndRange trims the end range, so equality
        // means today is being viewed.
        DateUtil.trimTime(c);
        if (adapter.getEndRange() != c.getTimeInMillis()) {
            outState.putLong(STATE_KEY_SELECTED_DATE, adapter.getEndRange());
        }
        else {
            // Dropping the key makes a recreated activity fall back to the current time, so a page
            // left on today shows the new today after midnight.
            outState.remove(STATE_KEY_SELECTED_DATE);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Only the delete item is handled; any other item id returns false.
        switch (item.getItemId()) {
            case MENU_DELETE_ENTRY:
                // The row id comes from the adapter; the row is deleted from the database first
                // and then removed from the adapter, so the list updates without re-running the
                // query.
                long id = adapter.getItemId(info.position);
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                try {
                    databaseHelper.getEntryDAO().delete(id);
                } finally {
                    databaseHelper.close();
                }
                adapter.remove(info.position);
                result = true;
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 1 is the preferences screen started from the menu; preference and
            // filter changes can alter the range length and the filters, so the whole query is
            // rebuilt.
            case 1:
            case ACTIVITY_FILTER:
                // Update this list because it could've changed
                refreshQuery();
                break;
            case AddEntryHelper.ACTIVITY_ENTRY:
                // Returned from editing a single entry
                if (resultCode == Activity.RESULT_OK) {
                    // The edit screen reports through extras whether it added, edited or deleted
                    // the entry, and which id it concerns.
                    int mode = intent.getExtras().getInt("com.eldetec.ontrack.EntryInfo.mode");
                    boolean deleted = intent.getExtras().getBoolean("com.eldetec.ontrack.EntryInfo.deleted");
                    long entryId = intent.getExtras().getLong("com.eldetec.ontrack.EntryInfo.entryId");
                    if (deleted) {
                        // A deleted entry is found by a linear search on its id; only the first
                        // match is removed, and a missing id changes nothing.
                        int numItems = adapter.getCount();
                        for (int i = 0; i < numItems; i++) {
                            if (adapter.getItemId(i) == entryId) {
                                adapter.remove(i);
                                break;
                            }
                        }
                    }
                    else {
                        Entry entry = null;
                        DatabaseHelper databaseHelper = new DatabaseHelper(this);
                        try {
                            // Categories are reloaded before the entry is fetched, so the
                            // adapter's category array is current for the row it is about to show.
                            updateCategories(databaseHelper);
                            entry = databaseHelper.getEntryDAO().getEntry(entryId);
                        } finally {
                            databaseHelper.close();
                        }
                        // An id that no longer resolves adds nothing, but the list is still
                        // invalidated below.
                        if (entry != null) {
                            // 0 = added, 1 = edited
                            if (mode == EditEntryActivity.MODE_DIALOG_ADD) {
                                adapter.add(entry);
                            }
                            else if (mode == EditEntryActivity.MODE_DIALOG_EDIT) {
                                adapter.update(entry);
                            }
                        }

                        // Invalidating makes the list redraw after the in-place add or update.
                        adapter.notifyDataSetInvalidated();
                    }
                }
                else if (resultCode == 10) {
                    this.finish();
                }
                break;
            case AddEntryHelper.ACTIVITY_ADD_ENTRY:
                if (resultCode == Activity.RESULT_OK) {
                    long[] ids = intent.getExtras().getLongArray("AddEntryActivity.identifiers");
                    if (ids != null) {
                        // Entries are added between lock and unLock; unLock sits in a finally
                        // block so the adapter is released even if a lookup throws.
                        adapter.lock();
                        try {
                            DatabaseHelper databaseHelper = new DatabaseHelper(this);
                            try {
                                updateCategories(databaseHelper);
                                for (int i = 0; i < ids.length; i++) {
                                    // Ids whose entry is not found are skipped.
                                    Entry entry = databaseHelper.getEntryDAO().getEntry(ids[i]);
                                    if (entry != null) {
                                        adapter.add(entry);
                                    }
                                }
                            } finally {
                                databaseHelper.close();
                            }
                        } finally {
                            adapter.unLock();
                        }
                    }
                }
                else if (resultCode == 10) {
                    this.finish();
                }

                break;
            case AddEntryHelper.ACTIVITY_MULTIPLE_ENTRY:
                if (resultCode == Activity.RESULT_OK) {
                    // The multiple-entry screen returns its ids under its own extra key; otherwise
                    // the handling matches the single add path above.
                    long[] ids = intent.getExtras().getLongArray("AddMultipleAcitivity.identifiers");
                    if (ids != null) {
                        adapter.lock();
                        try {
                            DatabaseHelper databaseHelper = new DatabaseHelper(this);
                            try {
                                updateCategories(databaseHelper);
                                for (int i = 0; i < ids.length; i++) {
                                    Entry entry = databaseHelper.getEntryDAO().getEntry(ids[i]);
                                    if (entry != null) {
                                        adapter.add(entry);
                                    }
                                }
                            } finally {
                                databaseHelper.close();
                            }
                        } finally {
                            adapter.unLock();
                        }
                    }
                }
                else if (resultCode == 10) {
                    this.finish();
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DATE:
                Calendar calendar = Calendar.getInstance();
                // The picker starts on the current end date. Android runs onCreateDialog only the
                // first time a managed dialog id is shown, so onPrepareDialog re-syncs the date on
                // later shows.
                calendar.setTimeInMillis(adapter.getEndRange());
                dialog = new DatePickerDialog(this, startDateSetListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                break;
            case AddEntryHelper.DIALOG_QUICK_ADD:
                // Quick add dialog
                dialog = AddEntryHelper.createQuickAddDialog(this);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_DATE:
                // Set the picker to the start date
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(adapter.getEndRange());
                ((DatePickerDialog) dialog).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case AddEntryHelper.DIALOG_QUICK_ADD: {
                // AddEntryHelper refreshes the quick add dialog before each show.
                AddEntryHelper.prepareQuickAddDialog(dialog, this);
                break;
            }

        }
    }

    /**
     * Sets the start/end range based on a specific date to view
     * 
     * @param dateToView
     *            the date in the range that should be viewed
     */
    private void setStartEndRange(long dateToView) {
        // Opens and closes its own helper for callers that have none, such as the navigation
        // buttons and the date picker listener.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        try {
            setStartEndRange(databaseHelper, dateToView);
        } finally {
            databaseHelper.close();
        }
    }

    /**
     * Sets the start/end range based on a specific date to view
     * 
     * @param databaseHelper
     *            the database helper object to open new database connections
     * @param dateToView
     *            the date in the range that should be viewed
     */
    private void setStartEndRange(DatabaseHelper databaseHelper, long dateToView) {
        Calendar calendar = Calendar.getInstance();

        // Any future date is clamped to now, so moving forward from near today lands on today.
        if (dateToView > System.currentTimeMillis()) {
            // If attempting to view a date in the future, view today
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        else {
            calendar.setTimeInMillis(dateToView);
        }

        // The trimmed value becomes the end range, in the same form that onSaveInstanceState
        // compares with today.
        DateUtil.trimTime(calendar);

        // Set the end of the range to the date of interest
        adapter.setEndRange(calendar.getTimeInMillis());

        // Adjust the start of the range based on the persisted range size
        switch (currentDateRange) {
            // Example with the weekly range and end day D: the start is D minus 7 days and the
            // query runs to just before D plus one day, spanning 8 days of entries. The monthly
            // range spans 31 days, and the daily range covers only D.
            case Constants.DATE_RANGE_WEEKLY:
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                adapter.setStartRange(calendar.getTimeInMillis());
                break;
            case Constants.DATE_RANGE_MONTHLY:
                calendar.add(Calendar.DAY_OF_YEAR, -30);
                adapter.setStartRange(calendar.getTimeInMillis());
                break;
            case Constants.DATE_RANGE_DAILY:
                adapter.setStartRange(calendar.getTimeInMillis());
                break;
        }

        // Order matters: the adapter gets the highlight settings first, then loadEntries builds
        // its SQL from the range just set, and then the buttons reflect the new end date.
        updateAdapterFromPreferences();
        loadEntries(databaseHelper);
        updateButtonState();
    }

    private void updateButtonState() {
        // Next is enabled only when the end day plus one day is still in the past. Example: with
        // the end on today, end plus a day lies in the future, so Next is disabled; with the end
        // on yesterday, it is enabled.
        btnNext.setEnabled(adapter.getEndRange() + DateUtil.MILLIS_PER_DAY < System.currentTimeMillis());
        DateFormat df = null;
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        else {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        // The picker button shows the end date of the window, not the start.
        btnDatePicker.setText(df.format(new Date(adapter.getEndRange())));
    }

    private void nextDate() {
        switch (currentDateRange) {
            case Constants.DATE_RANGE_WEEKLY:
                // Moves the end by a whole range. Example: viewing three days ago with the weekly range,
                // +7 days lands in the future and is clamped to today.
                setStartEndRange(adapter.getEndRange() + (7 * DateUtil.MILLIS_PER_DAY));
                break;
            case Constants.DATE_RANGE_MONTHLY:
                setStartEndRange(adapter.getEndRange() + (30 * DateUtil.MILLIS_PER_DAY));
                break;
            case Constants.DATE_RANGE_DAILY:
                setStartEndRange(adapter.getEndRange() + DateUtil.MILLIS_PER_DAY);
                break;
        }

    }

    private void previousDate() {
        // No lower bound is applied; each press moves the end back by one whole range, for example
        // 30 days for the monthly range, and setStartEndRange recomputes the start from it.
        switch (currentDateRange) {
            case Constants.DATE_RANGE_WEEKLY:
                setStartEndRange(adapter.getEndRange() - (7 * DateUtil.MILLIS_PER_DAY));
                break;
            case Constants.DATE_RANGE_MONTHLY:
                setStartEndRange(adapter.getEndRange() - (30 * DateUtil.MILLIS_PER_DAY));
                break;
            case Constants.DATE_RANGE_DAILY:
                setStartEndRange(adapter.getEndRange() - DateUtil.MILLIS_PER_DAY);
                break;
        }
    }

    private void addPressed() {
        String addKey = getString(R.string.behavior_add_button_preference_key);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String whichView = settings.getString(addKey, "add");
        // The preference from AddEntryHelper decides the path: any value other than "add" opens
        // the add dialog, while "add" shows the quick add dialog through showDialog, which reaches
        // onCreateDialog and onPrepareDialog.
        String addPath = AddEntryHelper.getAddPreferenceType(getApplicationContext());
        if (!"add".equals(addPath)) {
            // don't show the grid
            AddEntryHelper.showAddDialog(this);
        }
        else {
            // show the old grid
            showDialog(AddEntryHelper.DIALOG_QUICK_ADD);
        }

    }

    // Creates all of the UI components and adds their handlers
    private void initializeComponents(final DatabaseHelper databaseHelper) {
        lvEntries = (StickyListHeadersListView) findViewById(R.id.lstEntries);

        // Setup "Add" button
        btnAdd = (ImageButton) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addPressed();
            }
        });
        btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previousDate();
            }
        });
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextDate();
            }
        });
        btnDatePicker = (Button) findViewById(R.id.btnDatePicker);
        btnDatePicker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DIALOG_DATE);
            }
        });

        // Register end date listener for start date picker
        startDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar.set keeps the current time of day, which setStartEndRange trims away; a
                // picked future date is clamped to today there.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                setStartEndRange(calendar.getTimeInMillis());
            }
        };

        adapter = new EntryListAdapter(this);

        // Get the persisted value for date range
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The range is stored as a string preference and parsed, with weekly as the default when
        // it is unset; a non-numeric value makes parseInt throw NumberFormatException.
        currentDateRange = Integer.parseInt(sharedPref.getString(getString(R.string.home_view_date_range_key),
                Integer.toString(Constants.DATE_RANGE_WEEKLY)));

        // Setup the categories
        updateCategories(databaseHelper);
        updateSubTypes(databaseHelper);

        lvEntries.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The header combines the entry's date and time with its type name, and delete is
                // the only item offered.
                Entry entry = (Entry) adapter.getItem(info.position);
                String title = DISPLAY_DATE_TIME_FORMAT.format(new Date(entry.getEntryDate())) + " - "
                        + EntryTypeFactory.getTypeString(entry.getType());
                menu.setHeaderTitle(title);
                menu.add(Menu.NONE, MENU_DELETE_ENTRY, Menu.NONE, R.string.delete);
            }
        });
        lvEntries.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CanOne.logAction(getString(R.string.canone_action_history_item_click));
                // Opens the clicked entry in edit mode, and its result is handled in
                // onActivityResult under ACTIVITY_ENTRY.
                Intent intent = new Intent(EditListActivity.this, EditEntryActivity.class);
                // Open the entry in edit mode
                intent.putExtra("com.eldetec.ontrack.EntryInfo.mode", EditEntryActivity.MODE_DIALOG_EDIT);
                // The id is the list's row id for the clicked position.
                intent.putExtra("com.eldetec.ontrack.EntryInfo.entryId", id);
                startActivityForResult(intent, AddEntryHelper.ACTIVITY_ENTRY);
            }
        });
    }

    private void refreshQuery() {
        // Refresh the date range in case it changed
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The range length is re-read because the preferences or filter screen may have changed
        // it; the current end date is kept, and the start is recomputed from it.
        currentDateRange = Integer.parseInt(sharedPref.getString(getString(R.string.home_view_date_range_key),
                Integer.toString(Constants.DATE_RANGE_WEEKLY)));

        // Re-set the start and end range based on the last currently viewed date
        setStartEndRange(adapter.getEndRange());
    }

    private void updateAdapterFromPreferences() {
        EntryContext entryContext = new EntryContext(this);
        // Goal highlighting applies only when its preference is set. The stored minimum and
        // maximum are longs, converted by the glucose type into actual values and defaulting to 0
        // when unset; when highlighting is off, -1 is passed for both bounds.
        if (entryContext.getPreferences().getBoolean(getString(R.string.highlight_goal_preference_key), false)) {
            // Type 0 is glucose
            EntryType glucoseEntryType = EntryTypeFactory.getInstance(EntryTypeFactory.TYPE_GLUCOSE);
            double minimum = glucoseEntryType.toActualValue(
                    entryContext,
                    entryContext.getPreferences().getLong(getString(R.string.goal_minimum_preference_key), 0)
            );
            double maximum = glucoseEntryType.toActualValue(
                    entryContext,
                    entryContext.getPreferences().getLong(getString(R.string.goal_maximum_preference_key), 0)
            );

            adapter.setGlucoseRanges(minimum, maximum);
        }
        else {
            adapter.setGlucoseRanges(-1, -1);
        }
        // Note highlighting is read separately and applies whether or not goal highlighting is on.
        adapter.setHighlightNotes(entryContext.getPreferences().getBoolean(
                getString(R.string.highlight_notes_preference_key), false));
    }

    // Load the current entries based on the filter
    private void loadEntries(DatabaseHelper databaseHelper) {
        // Replaces the adapter's entries with the rows of the SQL built from the current range and
        // filters.
        adapter.setEntries(databaseHelper.getEntryDAO().getDisplayableEntries(getViewSQL()));
    }

    private void updateSubTypes(DatabaseHelper databaseHelper) {
        subTypes = databaseHelper.getSubTypeDAO().getSubTypes();
        adapter.setSubTypes(subTypes);
    }

    private void updateCategories(DatabaseHelper databaseHelper) {
        categories = databaseHelper.getCategoryDAO().getCategories();
        adapter.setCategories(categories);
    }

    private String getCategoryFilter(EntryContext entryContext) {
        // Builds an IN clause of the categories still shown, each counted as shown when its
        // preference is missing. Example: categories 1, 2 and 3 with 2 hidden give "category_id IN
        // (1,3)". Null is returned when nothing is hidden, so no clause is added; if every
        // category is hidden, the list is empty.
        StringBuilder result = new StringBuilder();
        result.append("category_id IN (");
        boolean first = true;
        boolean anyExcluded = false;
        for (int i = 0; i < categories.length; i++) {
            if (entryContext.getPreferences().getBoolean(
                    getString(R.string.home_view_category_key_prefix) + categories[i].getId(),
                    true)) {
                if (!first) {
                    result.append(',');
                }

                result.append(categories[i].getId());
                if (first)
                    first = false;
            }
            else {
                anyExcluded = true;
            }
        }

        result.append(')');
        return anyExcluded ? result.toString() : null;
    }

    private String getTypeFilter(EntryContext entryContext) {
        // A type is left out if its own preference hides it or EntryTypeFactory reports it as not
        // visible; either way anyExcluded is set, and null again means no clause is needed.
        StringBuilder result = new StringBuilder();
        result.append("type_id IN (");
        boolean first = true;
        boolean anyExcluded = false;
        for (int i = 0; i < EntryTypeFactory.TYPE_LIST.length; i++) {
            if (!entryContext.getPreferences().getBoolean(
                    getString(R.string.home_view_type_key_prefix) + EntryTypeFactory.TYPE_LIST[i],
                    true)) {
                anyExcluded = true;
            }
            else {
                if (!EntryTypeFactory.isTypeVisible(entryContext, EntryTypeFactory.TYPE_LIST[i])) {
                    anyExcluded = true;
                    // Skipped without appending, so the comma logic counts only the types that
                    // were written.
                    continue;
                }

                if (!first) {
                    result.append(',');
                }

                result.append(EntryTypeFactory.TYPE_LIST[i]);
                if (first) {
                    first = false;
                }
            }
        }
        result.append(')');
        return anyExcluded ? result.toString() : null;
    }

    private String getViewSQL() {
        StringBuilder filterBuilder = new StringBuilder();
        filterBuilder.append("WHERE ");
        // The window includes the start and stops before the end day plus one day, so entries
        // anywhere on the end day are included; the millisecond values are concatenated directly
        // into the SQL.
        filterBuilder.append("entry_time>=" + adapter.getStartRange());
        filterBuilder.append(" AND ");
        long endDate = adapter.getEndRange() + DateUtil.MILLIS_PER_DAY;
        filterBuilder.append("entry_time<" + endDate);

        // Handle the category filter if any categories are excluded
        EntryContext entryContext = new EntryContext(this);
        String categoriesWhere = getCategoryFilter(entryContext);
        if (categoriesWhere != null) {
            filterBuilder.append(" AND ").append(categoriesWhere);
        }

        String entryTypeWhere = getTypeFilter(entryContext);
        if (entryTypeWhere != null) {
            filterBuilder.append(" AND ").append(entryTypeWhere);
        }

        // Newest entries come first.
        String result = "SELECT _id,entry_time,type_id,category_id,sub_type_id,value,note FROM entries "
                + filterBuilder.toString() + " ORDER by entry_time DESC";
        return result;
    }

    /**
     * Static, so the open state is shared by every instance of this activity and survives
     * recreation while the process lives; onBackPressed and the menu listener reset it.
     */
    private static boolean menu_opened = false;

    protected void showHideMenu() {

        View menu_view = findViewById(R.id.v40_menu);
        if (menu_opened) {
            menu_view.setVisibility(View.VISIBLE);
        }
        else {
            menu_view.setVisibility(View.GONE);
        }
    }

    protected void initMenu() {
        // One listener serves every menu view and dispatches by view identity: the top bar menu
        // button opens the menu, and any other view, including the background view, performs its
        // action and then closes the menu.
        final OnClickListener clck_lsnr_4_menu = new OnClickListener() {
            @Override
            public void onClick(View v) {
                View menu_view = findViewById(R.id.v40_menu);
                if (menu_view != null) {
                    if (v == findViewById(R.id.top_bar_menu_btn)) {
                        // open the menu
                        menu_opened = true;
                    }
                    else {
                        if (v == findViewById(R.id.top_bar_icon_title)) {
                            // go home - Back button
                            onBackPressed();
                        }
                        else if (v == menu_view.findViewById(R.id.v40_menu_tools)) {
                            addPressed();
                        }
                        else if (v == menu_view.findViewById(R.id.v40_menu_settings)) {
                            // The buttons are relabeled below, so the button with id
                            // v40_menu_settings shows the help text and opens HelpActivity, and
                            // v40_menu_about shows the settings text and opens the preferences
                            // screen under request code 1.
                            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                        }
                        else if (v == menu_view.findViewById(R.id.v40_menu_about)) {
                            startActivityForResult(new Intent(getApplicationContext(), EditPreferencesActivity.class),
                                    1);
                        }

                        menu_opened = false; // all others close the menu
                    }

                    // Applies the flag after every click, whether or not it changed.
                    showHideMenu(); // show or hide
                }
            }
        };

        View menu_view = findViewById(R.id.v40_menu);

        // The help item and its separator are hidden, leaving the relabeled add, help and settings
        // buttons.
        menu_view.findViewById(R.id.v40_menu_help).setVisibility(View.GONE); /* hide help menu item here */
        menu_view.findViewById(R.id.v40_menu_separator_3).setVisibility(View.GONE); /* hide corresponding line */

        ((Button) menu_view.findViewById(R.id.v40_menu_tools)).setText(R.string.v40_text_add);
        ((Button) menu_view.findViewById(R.id.v40_menu_settings)).setText(R.string.v40_menu_item_text_help);
        ((Button) menu_view.findViewById(R.id.v40_menu_about)).setText(R.string.v40_menu_item_text_settings);

        findViewById(R.id.top_bar_icon_title).setOnClickListener(clck_lsnr_4_menu);
        findViewById(R.id.top_bar_menu_btn).setOnClickListener(clck_lsnr_4_menu);

        menu_view.findViewById(R.id.vv0_menu_bg_view).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_tools).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_settings).setOnClickListener(clck_lsnr_4_menu);
        menu_view.findViewById(R.id.v40_menu_about).setOnClickListener(clck_lsnr_4_menu);

    }

    @Override
    public void onBackPressed() {

        // Also reached from the title icon click, so that click closes an open menu rather than
        // leaving the screen.
        if (menu_opened) { // FIRST - Back pressed closes menu
            menu_opened = false;
            showHideMenu();
        }
        else {
            super.onBackPressed();
        }
    }

}
