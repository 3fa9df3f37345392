/*
 * Finds the backup location: backup.xml inside an ontrack folder at the root of external storage,
 * creating that folder when asked.
 */
package com.eldetec.ontrack.backup;

import android.content.Context;
import android.os.Environment;

import com.eldetec.ontrack.R;

import java.io.File;
import java.io.IOException;

public class BackupHelper {
    public static final String BACKUP_FILE_NAME = "backup.xml";
    
    /**
     * Throws IOException if external storage is missing, or if createPath is true and the folder
     * cannot be made. With createPath false, the returned file and its folder may not exist.
     */
    public static File getBackupFile(final Context context, final boolean createPath) throws IOException {
        File sdcard = Environment.getExternalStorageDirectory();
        if (!sdcard.exists()) {
            throw new IOException(context.getString(R.string.no_sdcard));
        }
        
        File parentDir = new File(sdcard, "ontrack");
        if (!parentDir.exists() && createPath) {
            if (!parentDir.mkdir()) {
                throw new IOException(context.getString(R.string.create_directory_failed)
                	+ " '" + parentDir.getAbsolutePath() + "'");
            }
        }
        
        return new File(parentDir, BACKUP_FILE_NAME);
    }
}
