/*
 * Writes a full XML backup on a background thread: the default shared preferences plus every row
 * of every table in DatabaseHelper.TABLES, under an ontrack root that carries the app version.
 * doInBackground runs doBackup and keeps any exception in error. onPostExecute then runs on the UI
 * thread and either offers the file by e-mail and shows the completion popup, or shows the error
 * message. Rows are counted before writing so progress can be reported as a whole percent of rows
 * written.
 */
package com.eldetec.ontrack.backup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.widget.ProgressBar;

import com.eldetec.android.util.AndroidUtil;
import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.util.DebugUtil;
import com.eldetec.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class BackupProcessor extends AsyncTask<Void, Integer, Void> {
    private Activity activity;
    private ProgressBar progress;
    private boolean email;
    /**
     * Set by doBackup on the worker thread and read by onPostExecute after the task finishes.
     */
    private File file;
    /**
     * Non-null after a failed backup; its message is what the error dialog shows.
     */
    private Throwable error;
    
    // Variables to calculate progress
    private long current = 0;
    private long totalCount = 0;
    
    public BackupProcessor(Activity activity, ProgressBar progress, boolean email) {
        this.activity = activity;
        this.progress = progress;
        this.email = email;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            doBackup();
        } catch (final Exception e) {
            Log.e(DebugUtil.getLogKey(this), "Unexpected error on backup", e);
            error = e;
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        if (error == null) {
            if (email) {
                String subject = activity.getString(R.string.backup_email_subject);
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                sendIntent.setType("text/xml");
                String emailFile = activity.getString(R.string.email_file);
                activity.startActivity(Intent.createChooser(sendIntent, emailFile));                 
            }
            
            // The cast requires the task to have been started from BackupActivity. The path goes
            // into the static field first, so a recreated screen can show the popup again.
            BackupActivity bu_act = (BackupActivity)activity;
            BackupActivity.completed_backup_path = file.getAbsolutePath();
            bu_act.showBackupCompletedPopup();
            
        } else {
        	DialogUtil.createErrorDialog(activity, R.string.error, error.getMessage()).show();        	
        }
    }    

    @Override
    protected void onProgressUpdate(Integer... status) {
        // Runs on the UI thread with the value passed to publishProgress.
        progress.setProgress(status[0]);
    }
    
    /**
     * Loop through all the tables and return the total number of records.  This 
     * allows the progress bar to indicate how much work has been completed.
     */
    private long getRecordCount(DatabaseHelper dbh) {
        long result = 0;
        for (int i=0; i<DatabaseHelper.TABLES.length; i++) {
            String sql = "SELECT count(rowid) from " + DatabaseHelper.TABLES[i];
            Cursor cursor = dbh.getReadableDatabase().rawQuery(sql, new String[]{});
            try {
                // The cursor starts before its first row, so move(1) lands on the single count
                // row; for tables of 3 and 7 rows the result is 10.
                if (cursor.move(1)) {
                    result += cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
    
    private void doBackup() throws PackageManager.NameNotFoundException, IOException {
        DatabaseHelper dbh = new DatabaseHelper(activity);
        try {
            
            // Calculate total number of database records to be included in the backup
            totalCount = getRecordCount(dbh);
            
            Log.d("OnTrack", "Total count is " + totalCount);
            
            // Output the backup to an XML file
            file = BackupHelper.getBackupFile(activity, true); 
            // Any earlier backup at this path is deleted, so each run replaces the last backup.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            
            FileOutputStream out = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            PrintWriter writer = new PrintWriter(bos);
            
            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(writer);
                // Writes a UTF-8 declaration marked standalone. Everything else nests in one
                // ontrack element, whose start is what makes RestoreHandler empty the tables.
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "ontrack");
                serializer.attribute(null, "version", AndroidUtil.getApplicationVersion(activity));
                
                // Backup the settings
                backupSettings(serializer);
                
                // Loop through each table name, backing up all the records for that table
                for (int i=0; i<DatabaseHelper.TABLES.length; i++) {
                    // Tables are written after the settings block, in the order of
                    // DatabaseHelper.TABLES.
                    backupTable(dbh, DatabaseHelper.TABLES[i], serializer);
                }

                serializer.endTag(null, "ontrack");
                serializer.endDocument();
            } catch (Throwable t) {
                // On any failure, the error text and stack trace are appended to the same file
                // after the partial XML, and the failure is rethrown as an IOException; a non-IO
                // failure keeps only its message.
                writer.println("");
                writer.println("Unexpected error occurred:");
                t.printStackTrace(writer);
                
                if (t instanceof IOException) {
                    throw (IOException)t; 
                } else {
                    throw new IOException(t.getMessage());
                }
            } finally {
                // Runs on success and failure alike, so the file is flushed and closed before the
                // outer finally closes the database.
                writer.flush();
                writer.close();
            }
            
        } finally {
            dbh.close();
        }
    }
    
    /**
     * Backup the settings defined by the preference manager.
     */
    private void backupSettings(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "settings");
        // Entries come from getAll, so a preference of a type getPreferenceType does not know,
        // such as a string set, is skipped with a debug log.
        Map<String, ?> preferences = PreferenceManager
            .getDefaultSharedPreferences(activity)
            .getAll();
        for (Map.Entry<String, ?> entry : preferences.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String type = getPreferenceType(value);
            if (type == null) {
                DebugUtil.debug(this, 
                    value.getClass().getName() + " is not a known preference type");
                continue;
            }
            serializer.startTag(null, "setting");
            serializer.attribute(null, "name", key);
            serializer.attribute(null, "type", type);
            // The value is written with toString, and the type attribute tells RestoreHandler how
            // to parse it back; for example, an Integer 15 becomes type int with text 15.
            serializer.text(value.toString());
            serializer.endTag(null, "setting");
        }
        serializer.endTag(null, "settings");
    }
    
    private String getPreferenceType(Object object) {
        // These names must match those RestoreHandler.updateSetting checks; null marks an
        // unsupported type.
        return
            (object instanceof String)  ? "string" :
            (object instanceof Integer) ? "int" :
            (object instanceof Long)    ? "long" :
            (object instanceof Float)   ? "float" :
            (object instanceof Boolean) ? "boolean" :
            null;
    }

    private void backupTable(DatabaseHelper dbh, String table, XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "table");
        serializer.attribute(null, "name", table);
        
        String sql = "select * from " + table;
        Cursor cursor = dbh.getReadableDatabase().rawQuery(sql, new String[]{});
        try {
            int columns = cursor.getColumnCount();
            while (cursor.move(1)) {
                serializer.startTag(null, "row");
                
                for (int i=0; i<columns; i++) {
                    serializer.startTag(null, "column");
                    serializer.attribute(null, "name", cursor.getColumnName(i));
                    // Every column is read with getString, so numbers are stored as text, and a
                    // null or empty value leaves the column element without text.
                    String value = cursor.getString(i);
                    if (!StringUtil.isEmpty(value)) {
                        serializer.text(value);
                    }
                    serializer.endTag(null, "column");
                    
                    // Percent of finished rows, truncated. With totalCount 40 and current 2,
                    // 2/40*100 gives 5, which is published; current 3 gives 7 and is skipped. The
                    // value is worked out for each column, so the same percent can be published
                    // several times for one row.
                    int status = (int)((((double)current)/totalCount) * 100.0d);
                    
                    Log.d("OnTrack", "Status is " + status + ", current=" + current);
                    
                    if (status % 5 == 0) {
                        publishProgress(status);
                    }
                }
                
                serializer.endTag(null, "row");
                // Incremented after the row closes, so the row being written does not yet count
                // toward the percent.
                current++;
            }
        } finally {
            cursor.close();
        }
        
        serializer.endTag(null, "table");
    }    
}
