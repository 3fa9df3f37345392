package com.eldetec.ontrack.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.eldetec.android.util.DialogUtil;
import com.eldetec.ontrack.R;
import com.eldetec.util.DebugUtil;

import java.io.File;
import java.io.IOException;

/*
 * Processor for Restore
 */
public class RestoreProcessor extends AsyncTask<Void,Void,Void>{
	/**
	 * Set in the background thread and read in onPostExecute, which runs on the UI thread, so the
	 * result can be shown there.
	 */
	private Throwable error;
	private Activity activity;
	private String backup_file_path;
	
	/*
	 * Constructor
	 */
	public RestoreProcessor(Activity activity, String backup_file_path) {
		this.activity=activity;
		this.backup_file_path = backup_file_path;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try{
			// Any failure is caught and kept instead of thrown, so onPostExecute always runs and
			// can report it.
			doRestore();
		}catch (Exception e){
			Log.e(DebugUtil.getLogKey(this), "Unexpected error on restore",e);
			error = e;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(error != null) {
			// The activity is closed once the error has been read and the dialog dismissed.
			DialogUtil.createErrorDialog(activity, R.string.error,error.getMessage())
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							activity.finish();
						}
					}).show();
			return;
		}
		Toast.makeText(activity.getApplicationContext(), R.string.restore_completed, Toast.LENGTH_SHORT).show();
		activity.finish();
	}
	
	/*
	 * Execute the recovery processing
	 */
	private void doRestore()
	throws Exception
	{
		//
		// Validate the backup file
		//
		File file = new File(backup_file_path);
		if(!file.exists())
			throw new IOException("Backup file '"+file.getAbsolutePath()+"' does not exist");
		
		//
		// Perform the restore. The handler wipes the existing database only once the file is
		// read as a backup, so a file that is not one leaves the data as it was.
		//
		RestoreHandler handler = new RestoreHandler(activity,backup_file_path);
		handler.load();
	}
}
