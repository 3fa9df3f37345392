/*
 * Replays a backup by streaming its XML through SAX callbacks, with this object as the content
 * handler. startElement and endElement switch on the element name, and sb collects the text of
 * each column or setting between them. Columns gather into values until their row ends and is
 * inserted into the current table. Settings go into one preferences editor, committed when the
 * settings element closes. All callbacks share the database helper, which endDocument closes, or
 * load closes if parsing stops early.
 */
package com.eldetec.ontrack.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.eldetec.ontrack.database.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that replays a backup file. Settings are written into the default shared
 * preferences, and each row is inserted into the table named by its enclosing table element.
 * Existing rows are removed when the backup's root element starts.
 */
public class RestoreHandler extends DefaultHandler {
	
	private Context context;
    private DatabaseHelper dbh;
    /**
     * characters may deliver one element's text in several pieces, so the text is gathered here
     * and reset whenever a column or setting starts.
     */
    private StringBuilder sb = new StringBuilder();
    private SharedPreferences.Editor editor;
    
    private String table;
    private String column;
    private String setting;
    private String type;
    private String backup_file_path;

    /**
     * Reused for every row; it is cleared when a row starts and again after the row is inserted.
     */
    private ContentValues values = new ContentValues();
    
    public RestoreHandler(Context context, String backup_file_path) {
        this.context = context;
        this.backup_file_path = backup_file_path;
        dbh = new DatabaseHelper(context);
    }
    
    public void load() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handler matches local names, which SAX fills only when namespaces are processed.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // Do not resolve external entities referenced by the backup file
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xr.setContentHandler(this);
        
        File file = new File(backup_file_path);
        // Checked before parsing, so a missing file throws before the root element is reached and
        // the tables are left as they were.
        if (!file.exists()) {
        	throw new IOException("Backup file does not exist at '" + file.getAbsolutePath() + "'");
        }
        
        InputStream stream = new BufferedInputStream(new FileInputStream(file));
        try {
            xr.parse(new InputSource(new BufferedInputStream(stream, 4096)));
        } finally {
            stream.close();
            // endDocument closes the database; a parse that fails before it leaves that to here.
            if (dbh != null) dbh.close();
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        dbh.close();
        // Set to null so the close in load's finally does not run a second time.
        dbh = null;
    }
    
    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
        if ("ontrack".equals(name)) {
            //
            //  Wipe the existing database: every table listed in DatabaseHelper.TABLES is emptied
            //  before the backup's rows are loaded.
            //
            SQLiteDatabase db = dbh.getWritableDatabase();
            for(int i=0;i<DatabaseHelper.TABLES.length;i++){
                db.execSQL("delete from "+DatabaseHelper.TABLES[i]);
            }
        }
        if ("table".equals(name)) {
            table = attributes.getValue("name");
        }
        if ("row".equals(name)) {
            values.clear();
        }
        if ("column".equals(name)) {
            column = attributes.getValue("name");
            sb.setLength(0);
        }
        if ("setting".equals(name)) {
            setting = attributes.getValue("name");
            type = attributes.getValue("type");
            sb.setLength(0);
        }
        if ("settings".equals(name)) {
            // The editor exists only from this point, so setting elements must sit inside a
            // settings element, as BackupProcessor writes them.
            editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        sb.append(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        if ("row".equals(name)) {
            insertRow();
            values.clear();
        }
        if ("column".equals(name)) {
            // Values for a column named notes are never put into the row, so on insert that column
            // gets the table's default.
            if (!column.equals("notes")) {
                values.put(column, sb.toString());
            }
            column = null;
        }
        if ("table".equalsIgnoreCase(name)) {
            table = null;
        }
        if ("setting".equalsIgnoreCase(name)) {
            updateSetting();
        }
        if ("settings".equalsIgnoreCase(name)) {
            editor.commit();
        }
    }
    
    private void updateSetting() {
        // These type names match those BackupProcessor writes. An unknown type is ignored, a
        // number that fails to parse throws out of the parse, and parseBoolean gives false for
        // anything but true in any letter case.
        if ("int".equals(type)) {
            this.editor.putInt(setting, Integer.parseInt(sb.toString()));
        } else if ("long".equals(type)) {
            this.editor.putLong(setting, Long.parseLong(sb.toString()));
        } else if ("float".equals(type)) {
            this.editor.putFloat(setting, Float.parseFloat(sb.toString()));
        } else if ("boolean".equals(type)) {
            this.editor.putBoolean(setting, Boolean.parseBoolean(sb.toString()));
        } else if ("string".equals(type)) {
            this.editor.putString(setting, sb.toString());
        }
    }

    private void insertRow() {
        // Uses the table name from the enclosing table element. SQLiteDatabase.insert reports a
        // failed row by returning -1 rather than throwing, so that row is left out.
        dbh.getWritableDatabase().insert(table, null, values);
    }
}
