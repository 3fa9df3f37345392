/*
 * Builds an HTML logbook report of logged entries between a start and end date and, on success,
 * hands the finished file back to the activity. The background step copies any missing chart
 * scripts from the app assets to external storage, then writes the header asset, one tab per entry
 * type used in the range, and a footer. Each tab holds one sub-tab and data table per subtype,
 * plus a chart. While the tables are written, the matching chart data and plot functions collect
 * in two StringBuilders, which the footer emits as one script block, so content must be written
 * before the footer. Any failure is stored and shown as an error dialog on the UI thread.
 */
package com.eldetec.ontrack.reports.logbook;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateUtils;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.BPType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.DateUtil;
import com.eldetec.util.DebugUtil;
import com.eldetec.util.ExceptionUtil;
import com.eldetec.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Runs the report as an AsyncTask: doInBackground builds the file off the UI thread, then
 * onPostExecute either reports the stored error or calls activity.processCompleted with the file
 * and action.
 */
public class LogBookProcessor extends AsyncTask<Void, Void, Void>
{
    final public static Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * Source of assets, strings and the database, and the receiver of the finished file.
     */
    private LogBookActivity activity;
    private File file;
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Not read here except to be passed back unchanged to processCompleted.
     */
    private int action;
    /**
     * Scratch calendar shared by writeEntries and writeDay; each user sets its time before reading
     * it, so the two can take turns with it.
     */
    private Calendar currentDate;
    private DateFormat sdfEntry;
    private EntryContext ec;
    /**
     * Statements placed inside the page-ready handler that the footer writes.
     */
    private StringBuilder initializeJS = new StringBuilder();
    /**
     * Top-level script text: chart options, the initializeTab switch and one plotTab function per
     * tab, all emitted by the footer.
     */
    private StringBuilder scripts = new StringBuilder();
    /**
     * Set in the background step and checked in onPostExecute; null means the report was written.
     */
    private Exception error;
    
    public LogBookProcessor(LogBookActivity activity,
                            File file,
                            int action,
                            Calendar startDate,
                            Calendar endDate)
    {
        this.activity = activity;
        this.file = file;
        this.startDate = startDate;
        this.endDate = endDate;
        this.action = action;
        this.currentDate = Calendar.getInstance();
        // Medium date format for the activity's locale, used for the Day column of each table row.
        this.sdfEntry = android.text.format.DateFormat.getMediumDateFormat(activity);
        this.ec = new EntryContext(activity);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // The helper is closed in the outer finally, so it is released whether writing succeeds or
        // fails.
        DatabaseHelper dbh = new DatabaseHelper(activity);
        try {
            // FileOutputStream replaces any existing report file; text is encoded as UTF-8 to
            // match the assets copied in by copyAsset.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
            PrintWriter writer = new PrintWriter(out);
            try {
                
                File root = Environment.getExternalStorageDirectory();
                File dir = new File(root, "ontrack");
                String dirToCopy = "logbook/js/";

                String toolsFile = "jquery.tools.min.js";
                String excanvasFile = "excanvas.min.js";
                String flotFile = "jquery.flot.min.js";
                String flotTimeFile = "jquery.flot.time.js";

                // Scripts land in the js folder under the ontrack folder of external storage, for
                // example /sdcard/ontrack/js/ when that is the storage root.
                String base = dir.getAbsolutePath() + "/js/";

                File dest = new File(base);
                if ( !dest.exists() )
                {
                    // mkdir makes only the last folder, so this step needs the ontrack folder to
                    // exist already.
                    if ( !dest.mkdir() )
                    {
                        throw new IOException("CREATE DIRECTORY FAILED:  '" + dir.getAbsolutePath() + "'");
                    }
                }
                    
                // Each script is copied only when absent, so a file already at the destination is
                // left as it is.
                if ( !new File(base+toolsFile).exists() )
                {
                    copyFromAsset(toolsFile, dirToCopy, base);
                }

                if ( !new File(base+excanvasFile).exists() )
                {
                    copyFromAsset(excanvasFile, dirToCopy, base);
                }

                if ( !new File(base+flotFile).exists() )
                {
                    copyFromAsset(flotFile, dirToCopy, base);
                }

                if ( !new File(base+flotTimeFile).exists() )
                {
                    copyFromAsset(flotTimeFile, dirToCopy, base);
                }

                // Order matters: the header comes first, writeContent fills the script builders as
                // it writes, and writeFooter then prints those builders.
                writeHeader(dbh, writer);
                ArrayList<EntryType> types = dbh.getEntryDAO().getEntryTypesUsed(startDate.getTimeInMillis(), endDate.getTimeInMillis());
                writeContent(dbh, types, writer);
                writeFooter(writer);
                // PrintWriter keeps write errors to itself; checkError flushes and reports them.
                if (writer.checkError()) {
                    throw new IOException("Could not write '" + file.getAbsolutePath() + "'");
                }
            } finally {
                writer.close();
            }
        } catch( Exception e) {
             // The failure is kept, and onPostExecute shows it instead of passing on the file.
             DebugUtil.debug(this, "Unexpected error in logbook", e);
             error = e;
        } finally {
            dbh.close();
        }
        return null;
    }

    /**
     * Copies one asset from dirToCopy into base under the same file name.
     */
    private void copyFromAsset(String fileName, String dirToCopy, String base) throws Exception{
        System.out.println("copyFromAsset");

        // Assets are looked up under dirToCopy, for example logbook/js/excanvas.min.js, and
        // written to base plus the same name.
        InputStream myInput = activity.getApplicationContext().getAssets().open(dirToCopy+fileName);
        String outFileName = base + fileName;
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks; the loop ends when read returns -1 at end of stream.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } finally {
            //Close the streams, also when a read or write fails
            if (myOutput != null) myOutput.close();
            myInput.close();
        }


    }

    @Override
    protected void onPostExecute(Void result)
    {
        // On failure the file is not handed to the activity; the dialog shows the stored
        // exception's message instead.
        if (error != null) {
            DialogUtil.createErrorDialog(activity, R.string.error, ExceptionUtil.getExceptionMessage(error)).show();
            return;
        }
        activity.processCompleted(file, action);
    }

    /**
     * One table column for a category: its display name and its zero-based position in the row.
     */
    private class CategoryColumn
        implements Comparable<CategoryColumn>
    {
        public String name;
        public int column;

        public CategoryColumn(String name, int column)
        {
            this.name = name;
            this.column = column;
        }

        @Override
        public int compareTo(CategoryColumn otherColumn)
        {
            // Orders by column position, so a TreeSet of these iterates in column order; plain
            // subtraction is enough for the small indices used here.
            return column - otherColumn.column;
        }
    }

    /**
     * Maps category id to its column for one entry type, using only categories used in the date
     * range. The i-th returned category gets column i, so three categories fill columns 0, 1 and
     * 2, and a row's values array indexed by column has one slot each.
     */
    private TreeMap<Long, CategoryColumn> createCategoriesMap(DatabaseHelper dbh, int type) {
        TreeMap<Long, CategoryColumn> categories = new TreeMap<Long, CategoryColumn>();
        Category items[] = dbh.getCategoryDAO().getCategoriesUsed(type, startDate.getTimeInMillis(), endDate.getTimeInMillis());
        for( int i = 0; i < items.length; i++ )
        {
            categories.put(items[i].getId(), new CategoryColumn(items[i].getName(), i));
        }
        return categories;
    }
    
    private void writeHeader(DatabaseHelper dbh, PrintWriter out) throws IOException
    {
        // The header is the logbook/header.html asset, copied line by line.
        copyAsset("logbook/header.html", out);
    }

    private void writeFooter(PrintWriter out) throws IOException
    {
        // The script block goes before the footer asset; scripts holds top-level code and
        // initializeJS runs inside the jQuery ready handler.
        out.println("<script>");
        out.println(scripts.toString());
        out.println("$(function() {");
        out.println(initializeJS.toString());
        out.println("});");
        out.println("</script>");
        copyAsset("logbook/footer.html", out);
    }

    private void writeContent(DatabaseHelper dbh, ArrayList<EntryType> types, PrintWriter writer)
    {
        // Title and date range, with both dates formatted with year by DateUtils for the device
        // locale.
        writer.println("<h2 class='demoHeaders'>" + activity.getString(R.string.logbook_title) + "</h2>");
        writer.println("<h3>" + DateUtils.formatDateTime(activity, startDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + " " + activity.getString(R.string.to) + " " + DateUtils.formatDateTime(activity, endDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + "</h3>");

        // Sets up the top tabs so a click calls initializeTab with the clicked tab's index, and
        // sets up the inner subtabs.
        initializeJS.append("  $(\"ul.tabs\").tabs(\"> .pane\", {");
        initializeJS.append('\n');
        initializeJS.append("  onClick: function(event, tabIndex) {\n");
        initializeJS.append("    initializeTab(tabIndex);\n");
        initializeJS.append("  }\n");
        initializeJS.append("  });\n");
        initializeJS.append("  $(\"ul.subtabs\").tabs(\"> .subpane\");");

        // Shared chart options for every plot: lines with points, a legend, a time x axis and
        // x-range selection.
        scripts.append(" options = {\n");
        scripts.append("\t     series: {\n");
        scripts.append("\t     lines: { show: true },\n");
        scripts.append("\t     points: { show: true }\n");
        scripts.append("\t     },\n");
        scripts.append("\t     legend: { show: true },\n");
        scripts.append("\t     xaxis: { mode: 'time' },\n");
        scripts.append("\t     selection: { mode: 'x' },\n");
        scripts.append("\t     grid: {backgroundColor: { colors: ['#fff', '#eee'] }}\n");
        scripts.append("\t };\n");

        // initializeTab dispatches on tab index; a case is added per entry type below, so tab 2
        // calls plotTab2.
        scripts.append("function initializeTab(tabIndex) {\n");
        scripts.append("  switch(tabIndex) {\n");

        writer.println("<ul class='tabs'>");
        int i;
        // Tab i and case i come from the same loop, so the tab order and the plotTab numbering
        // always agree.
        for( i = 0; i < types.size(); i++ )
        {
            scripts.append("    case " + i + ": plotTab" + i + "(); break;\n");
            EntryType type = types.get(i);
            writer.println("    <li><a href='#' class='tabs'>" + EntryTypeFactory.getTypeString(type.getType()) + "</a></li>");
        }
        scripts.append("  }\n");
        scripts.append("}\n\n");
        writer.println("</ul>");
        // Panes are written in the same order as the tab links so the tabs library pairs them by
        // position.
        for( i = 0; i < types.size(); i++ )
        {
            EntryType type = types.get(i);
            writer.println("<div class='pane'>");
            writer.println("<div class='graphContainer'>");
            // The placeholder id uses the type code, matching the selector built in writeEntries'
            // $.plot call.
            writer.println("    <div class='graph' id='placeholder" + type.getType() + "'></div>");
            writer.println("</div>");
            writer.println("<br><br>");
            writeEntries(dbh, i, type, writer);
            writer.println("</div>");
        }
    }

    /**
     * Writes one type's sub-tabs and data tables and appends its plotTab function to scripts. The
     * table cells come from the cursor rows grouped by day; the chart series get every row of a
     * known category, as [timestamp,value] pairs.
     */
    private void writeEntries(DatabaseHelper dbh, int tabIndex, EntryType type, PrintWriter writer)
    {
        TreeMap<Long, CategoryColumn> categories = createCategoriesMap(dbh, type.getType());
        TreeSet<CategoryColumn> displayCategories = new TreeSet<CategoryColumn>();
        // displayCategories gives the header cells in column order, while categories is used for
        // lookups by id.
        displayCategories.addAll(categories.values());
        
        SubType[] subtypes = dbh.getSubTypeDAO().getSubTypesUsed(type.getType(), startDate.getTimeInMillis(), endDate.getTimeInMillis());
        writer.println("<ul class='subtabs'>");
        StringBuilder initializeFlot = new StringBuilder();
        StringBuilder functionFlot = new StringBuilder();
        functionFlot.append("function plotTab" + tabIndex + "() {\n");
        initializeFlot.append("$.plot($('#placeholder" + type.getType() + "'), [ ");
        int i;
        for( i = 0; i < subtypes.length; i++ )
        {
            String name = subtypes[i].getName().trim();
            // With a single subtype the sub-tab is labelled with the type name instead of the
            // subtype name.
            if( subtypes.length == 1 ) {
                name = EntryTypeFactory.getTypeString(type.getType());
            }
            // Units are appended without a space, so a name Weight with unit kg becomes
            // Weight(kg).
            String units = type.getMeasurementUnit(ec, subtypes[i]).trim();
            if( !StringUtil.isEmpty(units) ) {
                name += "(" + units + ")";
            }

            writer.println("    <li><a href='#' class='subtabs'>" + name + "</a></li>");
            
            // The series list is comma separated, so every series after the first is preceded by a
            // comma.
            if( i > 0 ) initializeFlot.append(',');
            // The name goes into a quoted script string, so its backslashes and quotes are escaped.
            String label = name.replace("\\", "\\\\").replace("\"", "\\\"");
            // type 5 is blood pressure, plotted as systolic and diastolic series
            if( type.getType() == EntryTypeFactory.TYPE_BP ) {
                // Blood pressure gets two series per subtype, fed by the variables suffixed _0 and
                // _1 declared further down.
                initializeFlot.append("{label: \"" + label + "(" + activity.getString(R.string.systolic_measurement_name) + ")\", data: " + getSubTypeGraphVariable(type, subtypes[i]) + "_0},");
                initializeFlot.append("{label: \"" + label + "(" + activity.getString(R.string.diastolic_measurement_name) + ")\", data: " + getSubTypeGraphVariable(type, subtypes[i]) + "_1}");
            } else {
                initializeFlot.append("{label: \"" + label + "\", data: " + getSubTypeGraphVariable(type, subtypes[i]) + "}");
            }
        }
        writer.println("</ul>");

        // Closes the series array; the call becomes the last statement of this tab's plotTab
        // function.
        initializeFlot.append("], options);");

        // Tables follow the same subtype order as the sub-tab links so each link opens its own
        // pane.
        for( i = 0; i < subtypes.length; i++ )
        {
            writer.println("    <div class='subpane'>");
            writer.println("<table class='data' border='1'>");
            writer.println("<thead><tr class='odd'>");
            writer.println("    <th>Day</th>");

            Iterator<CategoryColumn> cit = displayCategories.iterator();
            while( cit.hasNext() )
            {
                writer.println("<th align='right'>" + cit.next().name.trim() + "</th>");
            }
            writer.println("</tr></thead>");

            // Columns used below: 1 is the entry timestamp, 4 the category id and 5 the stored
            // value.
            Cursor cursor = dbh.getReportingDAO().getLogBookCursor(
                type.getType(),
                subtypes[i].getId(),
                startDate.getTimeInMillis(),
                endDate.getTimeInMillis());
            // One cell per category column; writeDay prints and clears it, so values carry over
            // only within a day.
            String[] values = new String[categories.size()];
            StringBuilder[] flotData;
            if( type.getType() == EntryTypeFactory.TYPE_BP )
            {
                flotData = new StringBuilder[2];
                flotData[0] = new StringBuilder();
                flotData[1] = new StringBuilder();
                // Variable names match those referenced by the series list, for example
                // subtype3_12_0 and subtype3_12_1.
                flotData[0].append("var " + getSubTypeGraphVariable(type, subtypes[i]) + "_0=[");
                flotData[1].append("var " + getSubTypeGraphVariable(type, subtypes[i]) + "_1=[");
            }
            else
            {
                flotData = new StringBuilder[1];
                flotData[0] = new StringBuilder();
                flotData[0].append("var " + getSubTypeGraphVariable(type, subtypes[i]) + "=[");
            }
            // day stays -1 until the first row is read; first tracks whether a leading comma is
            // needed in the data arrays.
            long day = -1L;
            boolean first = true;
            try {
                boolean odd = false;
                // Starting before the first row, move(1) steps forward one row and returns false
                // once past the end.
                while( cursor.move(1) )
                {
                    currentDate.setTimeInMillis(cursor.getLong(1));
                    // Rows are grouped by calendar day, so timestamps are cut back to local
                    // midnight before comparing.
                    DateUtil.trimTime(currentDate);
                    long currentDay = currentDate.getTimeInMillis();
                    long categoryId = cursor.getLong(4);
                    if( day < 0L )
                    {
                        day = currentDay;
                    }

                    // A row from a new day prints the day collected so far. odd starts false and
                    // flips before each row, so the first day row is striped, the second is not,
                    // and so on.
                    if( currentDay != day )
                    {
                        if( odd )
                        {
                            odd = false;
                        }
                        else
                        {
                            odd = true;
                        }
                        writeDay(odd, day, values, writer);
                        day = currentDay;
                    }
                    
                    // Rows whose category is not among this type's columns add neither a cell nor
                    // a chart point, though they still count for day changes.
                    CategoryColumn column = categories.get(categoryId);
                    if( column != null )
                    {
                        long timestamp = cursor.getLong(1);
                        if( type.getType() == EntryTypeFactory.TYPE_BP )
                        {
                            BPType bpType = (BPType)type;
                            // For blood pressure the stored value is split into two graph values,
                            // one per series, while the cell shows the single formatted value.
                            short graphValues[] = bpType.toShortValues(cursor.getInt(5));
                            double value = type.toActualValue(ec, cursor.getLong(5));
                            // Two entries of the same category on the same day leave only the
                            // later one in the table, but both become chart points.
                            values[column.column] = type.getFormattedValue(ec, value);
                            if( !first ) {
                                for( int f=0; f<flotData.length; f++ ) {
                                    flotData[f].append(',');
                                }
                            } else {
                                first = false;
                            }
                            flotData[0].append("[" + timestamp + "," + graphValues[0] + "]");
                            flotData[1].append("[" + timestamp + "," + graphValues[1] + "]");
                        }
                        else
                        {
                            double value = type.toActualValue(ec, cursor.getLong(5));
                            values[column.column] = type.getFormattedValue(ec, value);
                            if( !first ) {
                                for( int f=0; f<flotData.length; f++ ) {
                                    flotData[f].append(',');
                                }
                            } else {
                                first = false;
                            }
                            flotData[0].append("[" + timestamp + "," + value + "]");
                        }
                    }
                }
                // day is still -1 when the cursor had no rows, so no empty row is written;
                // otherwise the last collected day is printed.
                if( day > 0L )
                {
                    if( odd )
                    {
                        odd = false;
                    }
                    else
                    {
                        odd = true;
                    }
                    writeDay(odd, day, values, writer);
                }
            } finally {
                cursor.close();
            }
            int f;
            // Closes each array declaration, so a subtype with no points yields an empty array.
            for( f=0; f<flotData.length; f++ ) {
                flotData[f].append("];");
            }
            functionFlot.append('\n');
            for( f=0; f<flotData.length; f++ ) {
                functionFlot.append(flotData[f].toString());
                functionFlot.append('\n');
            }
            
            writer.println("</table>");
            writer.println("</div>");
        }
        // The plot call comes after all data variables of this tab, inside the same function.
        functionFlot.append(initializeFlot);
        functionFlot.append("\n}\n");
        scripts.append(functionFlot);
        scripts.append('\n');
    }

    /**
     * Prints one table row: the formatted date, then one right-aligned cell per category column in
     * order.
     */
    private void writeDay(boolean odd, long day, String values[], PrintWriter writer)
    {
        // Reuses the shared calendar; writeEntries resets it for each row before reading it.
        currentDate.setTimeInMillis(day);
        String date = sdfEntry.format(currentDate.getTime());
        writer.print("<tr" + (odd ? " class='odd'" : "") + "><td align='left'>" + date + "</td>");
        for( int i=0; i<values.length; i++ )
        {
            if( StringUtil.isEmpty(values[i]) )
            {
                values[i] = "&nbsp;";
            }
            writer.print("<td align='right'>" + values[i] + "</td>");
            // Cells are cleared after printing so the next day starts blank. Empty cells print as
            // &nbsp;.
            values[i] = null;
        }
        writer.println("</tr>");
    }

    /**
     * Copies a text asset into the report line by line; println writes the line separator, so
     * original line endings are not kept.
     */
    private void copyAsset(String name, PrintWriter writer) throws IOException
    {
        InputStream is = activity.getAssets().open(name, AssetManager.ACCESS_BUFFER);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
        try {
            for(;;) {
                String line = reader.readLine();
                if( line == null ) break;
                writer.println(line);
            }
        } finally {
            reader.close();
        }
    }

    private String getSubTypeGraphVariable(EntryType type, SubType subType)
    {
        // Builds the chart variable name from type code and subtype id, so type 3 and subtype 12
        // give subtype3_12.
        return "subtype" + type.getType() + "_" + subType.getId();
    }
}
