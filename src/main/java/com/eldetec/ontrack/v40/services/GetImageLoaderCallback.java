package com.eldetec.ontrack.v40.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.eldetec.ontrack.v40.factory.AsyncResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This loader callback stores downloaded image bytes in private app storage under image_file_name,
 * then refreshes whatever displays them.
 */
public class GetImageLoaderCallback implements LoaderManager.LoaderCallbacks<AsyncResult<byte[]>> {
	private Context context;
	private String image_file_name;
	private Object img_user;

	/**
	 * Callback class to receive image loading callbacks. Expected image user is an ImageView or a
	 * BaseAdapter that uses image url to render a view.
	 * @param context Context in which we are running
	 * @param image_file_name Name of the file used to store the image in the cache
	 * @param img_user image user is an ImageView or a BaseAdapter that uses image url to render a view.
	 */
	public GetImageLoaderCallback(Context context, String image_file_name, Object img_user) {
		this.context = context;
		this.image_file_name = image_file_name; 
		this.img_user = img_user;
	}

	@Override
	public Loader<AsyncResult<byte[]>> onCreateLoader(int id, Bundle args) {
		// The loader id is ignored. args must be non-null and carry the image address under "url".
		String image_url = args.getString("url");
		return new GetImageLoader(context, image_url);
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<byte[]>> loader, AsyncResult<byte[]> data) {
		if (data.getException() == null) {
			byte[] received_bytes = data.getData();
			try {
				// MODE_PRIVATE truncates any existing file of this name, so each successful
				// download replaces the stored copy.
				FileOutputStream fos = context.openFileOutput(image_file_name, Context.MODE_PRIVATE);
				try {
					fos.write(received_bytes);
				} finally {
					fos.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// This also runs after a failed load, so the view shows any file stored earlier. If there
		// is none, decodeFile returns null and the image is cleared.
		if (img_user != null) {
			// Show the stored image, or let the adapter redraw its views
			if (img_user instanceof ImageView) {
				File file = context.getFileStreamPath(image_file_name);
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				((ImageView) img_user).setImageBitmap(bitmap);
			} else {
				((BaseAdapter)img_user).notifyDataSetInvalidated();
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<AsyncResult<byte[]>> loader) {
	}
}
