/*
 * Starts a restore, either from the default backup file or, when none is found, from a file picked
 * in FileChooserActivity. The Restore button checks that external storage is mounted, then looks
 * up the default file without creating its folder. A found file goes to startRestore; otherwise
 * the missing-backup popup offers cancel or browse. A chosen file comes back through
 * onActivityResult and takes the same startRestore path, which checks that the file exists and
 * then runs a RestoreProcessor on it.
 */
package com.eldetec.ontrack.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.ontrack.v40.filechooser.FileChooserActivity;
import com.eldetec.util.DebugUtil;
import com.torvifen.canone.CanOne;

import java.io.File;
import java.io.IOException;

public class RestoreActivity extends BaseActivity {

	/**
	 * Static, so onCreate shows the popup again when the screen is recreated while it is open;
	 * either popup button sets the flag back to false.
	 */
	private static boolean show_missing_backup_popup = false;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_restore_page));
	}

    private Button btnRestore;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.restore);
		((TextView)findViewById(R.id.top_bar_title)).setText(R.string.restore);
		
		findViewById(R.id.top_bar_icon_title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

        initialize();
        
        if (show_missing_backup_popup) {
        	showMissingBackupPopup();
        }
    }
    
    private void initialize() {
        progress = (ProgressBar)findViewById(R.id.pgbProgress);
        btnRestore = (Button)findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    DialogUtil.createErrorDialog(RestoreActivity.this, R.string.error, R.string.sdcard_unavailable).show();
                } else {

                	File default_backup_file = null;
                	
                	try {
                		// Passing false keeps the lookup from creating the ontrack folder. An
                		// IOException here, such as for missing storage, leaves the file null, and
                		// that case is handled like a missing backup.
                		default_backup_file = BackupHelper.getBackupFile(getApplicationContext(), false);
                		
	    			} catch (final IOException e) {
	    				Log.d(DebugUtil.getLogKey(this), "Error when retrieving backup file");
	    			}
	    			
                	if (default_backup_file != null && default_backup_file.exists()) {
                    	startRestore(default_backup_file.getAbsolutePath());
                    	
                	} else {
                		show_missing_backup_popup = true; //restarting the activity then it can show the popup
                		showMissingBackupPopup();
                	}
                }
            }
        });
    }

    private void showMissingBackupPopup() {
		final int title_id = R.string.v40_text_backup_not_found_title;
		String msg = getApplicationContext().getString(R.string.v40_text_backup_not_found_msg);
		AlertDialog.Builder builder = 
			DialogUtil.createErrorDialog(RestoreActivity.this, title_id, msg);
		builder.setIcon(0); //that removes the ! icon
		builder.setTitle(R.string.v40_text_backup_not_found_title);
		// The positive button only dismisses the popup; the negative button opens the file
		// chooser, whose result arrives in onActivityResult.
		builder.setPositiveButton(R.string.v40_text_backup_not_found_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				show_missing_backup_popup = false;
			}
		});
		builder.setNegativeButton(R.string.v40_text_backup_not_found_browse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				show_missing_backup_popup = false;
                Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
                startActivityForResult(intent, FileChooserActivity.REQUEST_CODE_CHOOSE_A_FILE);
			}
		});
		// Not cancelable, so the flag is cleared only through one of the two buttons.
		builder.setCancelable(false);
		builder.show();
    }

    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// Any other request or result code is ignored, so no restore starts.
    	if (requestCode == FileChooserActivity.REQUEST_CODE_CHOOSE_A_FILE && 
    		resultCode == FileChooserActivity.RESULT_CODE_CHOSEN) {
    		
    		String chosen_file = 
    			data.getStringExtra(FileChooserActivity.RESULT_CHOSEN_FILE);
            
            startRestore(chosen_file);
    	}
    	
    }


    private void startRestore(String file_path) {
        File file = new File(file_path);
        // Both callers pass through this check; a missing file shows an error dialog and starts
        // nothing.
        if (!file.exists()) {
            String message = getString(R.string.backup_not_exist);
            DialogUtil.createErrorDialog(this, R.string.error, message).show();
        } else {
            progress.setVisibility(View.VISIBLE);
            // Disabled so that a second restore cannot start on top of a running one.
            btnRestore.setEnabled(false);
            RestoreProcessor processor = new RestoreProcessor(this, file_path);
            processor.execute();
        }
    }

}
