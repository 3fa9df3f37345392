package com.torvifen.lib.device;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import com.torvifen.lib.io.IO;

/**
 * An id made once per installation: a random UUID kept in a file of the app's files dir, so it
 * lasts until the app's data is cleared.
 */
public final class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	private Installation() {
	}

	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				FileInputStream in = new FileInputStream(installation);
				try {
					sID = IO.convertStreamToString(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
