/*
 * Starts a backup. The button checks that external storage is mounted, then hands the progress bar
 * and the e-mail choice to a BackupProcessor. On success the processor stores the written path in
 * completed_backup_path and calls showBackupCompletedPopup. Each new instance of the screen shows
 * that popup until OK clears the path and finishes the screen.
 */
package com.eldetec.ontrack.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.torvifen.canone.CanOne;

public class BackupActivity extends BaseActivity {
	
	/**
	 * Static, so a recreated instance still sees a finished backup; null means no completion popup
	 * is pending.
	 */
	public static String completed_backup_path = null;

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_backup_page));
	}

    private CheckBox email;
    private Button btnBackup;
    private ProgressBar progress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which fixes this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.backup);
		((TextView)findViewById(R.id.top_bar_title)).setText(R.string.backup);
		
		findViewById(R.id.top_bar_icon_title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        initialize();
        
		// Shows the popup again when the screen is recreated after the backup has finished.
		if (completed_backup_path != null) {
			showBackupCompletedPopup();
		}
    }
    
    public void showBackupCompletedPopup() {
    	String dlg_msg = getApplicationContext().getString(R.string.v40_text_backup_saved_here);
    	dlg_msg += completed_backup_path;
		AlertDialog.Builder builder = 
			DialogUtil.createErrorDialog(this, R.string.backup_completed, dlg_msg);
		builder.setIcon(0); //that removes the ! icon
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				completed_backup_path = null;
				finish();
			}
		});
		builder.setTitle(R.string.backup_completed);
		// Not cancelable, so OK is the only way out, and it both clears the pending path and
		// closes the screen.
		builder.setCancelable(false);
		builder.show();
    }

    private void initialize() {
    	progress = (ProgressBar)findViewById(R.id.pgbProgress);
    	// A maximum of 100 matches the whole-percent values that BackupProcessor publishes.
    	progress.setMax(100);
    	
    	email = (CheckBox)findViewById(R.id.cbEmail);
    	btnBackup = (Button)findViewById(R.id.btnBackup);
    	
    	btnBackup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startBackup();				
			}
		});
    	
    }

    private void startBackup() {
    	String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
        	DialogUtil.createErrorDialog(this, R.string.error, R.string.sdcard_unavailable).show();
        	
        } else {
    		progress.setProgress(0);
    		progress.setVisibility(View.VISIBLE);
    		// Disabled so that a second tap cannot start another backup while one is running.
    		btnBackup.setEnabled(false);
        	BackupProcessor processor = new BackupProcessor(this, progress, email.isChecked());
        	processor.execute();
        }
    }
}
