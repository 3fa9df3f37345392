/*
 * All state is static and is shared by setup, open, close and log, which synchronize on the class.
 * setup must come first: until it runs, log drops rows and close sends nothing. Each row takes the
 * session id that was set when the open count last rose from zero. AppConfig reads the properties
 * resource, and DBHelper creates the one table the rows go to.
 */
package com.torvifen.canone;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import com.torvifen.canone.bl.entity.impl.NavigationImpl;
import com.torvifen.canone.serializer.Values;
import com.torvifen.lib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.interaction.framework.serialization.JSONSerializer;
import org.interaction.framework.serialization.JSONSerializerException;

/**
 * Usage log. Screens log their state (and some actions) into log_table; open/close count the
 * started screens, and a session lasts while the count is above 0. When it drops to 0, a PushAgent
 * on a background thread sends the stored logs to the server, and once at setup what is left from
 * an earlier run.
 */
public final class CanOne {
	private static final String DB_NAME = "canone.db";
	private static final int DB_VERSION = 1;

	/**
	 * setup keeps the application context, not the context it was given.
	 */
	private static Context sContext;
	private static AppConfig sAppConfig;
	private static SQLiteDatabase sDB;
	private static ServiceFacade sServiceFacade;
	/**
	 * Left package-visible so other classes in this package can reach the agent.
	 */
	static PushAgent sPushAgent;
	/**
	 * Counts open() calls minus close() calls; setup resets it to 0.
	 */
	private static int sOpenCount = 0;
	/**
	 * Null until the first open(), so rows logged before then get a null session_id.
	 */
	private static String sSessionId;

	private CanOne() {
	}

	/**
	 * @param rawRes properties text with app_token and server_url.
	 */
	public static synchronized void setup(Context context, int rawRes) {
		// A later setup (a new Application in the same process) replaces the earlier one.
		if (sPushAgent != null) {
			// Quitting the old looper ends its thread before the fields are replaced.
			sPushAgent.getLooper().quit();
			sDB.close();
		}
		sContext = context.getApplicationContext();
		sOpenCount = 0;
		sAppConfig = new AppConfig(context, rawRes);
		// The first call creates log_table through DBHelper.onCreate.
		sDB = new DBHelper(sContext).getWritableDatabase();
		sServiceFacade = new ServiceFacade(sContext, sAppConfig.getServerUrl());
		HandlerThread thread = new HandlerThread("CanOne");
		// The thread must be started first, since HandlerThread.getLooper returns null for a
		// thread that is not alive.
		thread.start();
		sPushAgent = new PushAgent(thread.getLooper());
		// Queued on the new thread, so setup returns without waiting for the network.
		sPushAgent.sendEmptyMessage(PushAgent.MSG_PUSH);
	}

	public static synchronized void open() {
		// The post-increment compares the old count: open, open, close, close gives one session id
		// and one push, at the second close.
		if (sOpenCount++ == 0) {
			sSessionId = UUID.randomUUID().toString();
		}
	}

	public static synchronized void close() {
		// The first test keeps an unmatched close from driving the count below 0; the decrement
		// happens only when it passes.
		if ((sOpenCount > 0) && (--sOpenCount == 0) && (sPushAgent != null)) {
			sPushAgent.sendEmptyMessage(PushAgent.MSG_PUSH);
		}
	}

	public static void logState(String state) {
		log(null, new NavigationImpl(state));
	}

	public static void logAction(String action) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("action", action);
		log(new Values(fields), null);
	}

	/**
	 * Shares the class lock with setup, so an insert never runs while the database is being
	 * replaced.
	 */
	private static synchronized void log(Values fields, NavigationImpl navigation) {
		// Before setup this returns at once and the row is lost.
		if (sDB == null) {
			return;
		}
		try {
			JSONSerializer serializer = getJSONSerializer();
			ContentValues values = new ContentValues();
			// A fresh random id for each row serves as its primary key.
			values.put("id", UUID.randomUUID().toString());
			values.put("time", System.currentTimeMillis());
			values.put("session_id", sSessionId);
			values.put("fields", fields == null ? null : serializer.getJSON(fields).toString());
			values.put("navigation", navigation == null ? null : serializer.getJSON(navigation).toString());
			sDB.insert("log_table", null, values);
		} catch (JSONSerializerException e) {
			// On a serializer failure the whole row is skipped, not stored in part.
			Logger.e("CanOne", "cannot store log", e);
		}
	}

	public static ServiceFacade getServiceFacade() {
		return sServiceFacade;
	}

	public static SQLiteDatabase getDB() {
		return sDB;
	}

	public static JSONSerializer getJSONSerializer() {
		return JSONSerializer.getInstance();
	}

	public static Context getContext() {
		return sContext;
	}

	public static AppConfig getAppConfig() {
		return sAppConfig;
	}

	/**
	 * The settings read from the raw config resource.
	 */
	public static class AppConfig {
		private final String mAppToken;
		private final String mServerUrl;

		/**
		 * If the resource can't be read, the failure is logged and the properties stay empty, so
		 * both getters return null.
		 */
		AppConfig(Context context, int rawRes) {
			Properties properties = new Properties();
			try {
				InputStream in = context.getResources().openRawResource(rawRes);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Logger.e("CanOne", "cannot read config", e);
			}
			mAppToken = properties.getProperty("app_token");
			mServerUrl = properties.getProperty("server_url");
		}

		public String getAppToken() {
			return mAppToken;
		}

		public String getServerUrl() {
			return mServerUrl;
		}
	}

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only id and time must be filled; the other columns accept null, as log writes for
			// whichever part is absent.
			db.execSQL("CREATE TABLE log_table (id TEXT PRIMARY KEY, time INTEGER NOT NULL, session_id TEXT, fields TEXT, navigation TEXT)");
		}

		/**
		 * Runs only when DB_VERSION is raised above a stored version, and it does nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
