/*
 * Runs on the given Looper and, on each MSG_PUSH message, reads up to 100 stored log rows, sends
 * them in one push through the service facade, and deletes the rows the returned acknowledgement
 * confirms. Reading, sending and deleting happen in that order on the handler's thread; rows are
 * deleted only after pushLog returns, so a failed push leaves them stored for a later message.
 * Exceptions while handling are logged, not rethrown.
 */
package com.torvifen.canone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torvifen.canone.bl.entity.Log;
import com.torvifen.canone.bl.entity.Navigation;
import com.torvifen.canone.bl.entity.Push;
import com.torvifen.canone.bl.entity.PushAck;
import com.torvifen.canone.bl.entity.enumeration.Ack;
import com.torvifen.canone.bl.entity.impl.LogImpl;
import com.torvifen.canone.bl.entity.impl.NavigationImpl;
import com.torvifen.canone.bl.entity.impl.PushImpl;
import com.torvifen.canone.serializer.Values;
import com.torvifen.lib.device.DeviceHelper;
import com.torvifen.lib.logger.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.interaction.framework.serialization.JSONSerializer;
import org.interaction.framework.serialization.JSONSerializerException;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushAgent extends Handler {

	static final int MSG_PUSH = 0;

	
	public PushAgent(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// Any exception is caught and logged so it does not escape to the Looper's thread.
		try {
			super.handleMessage(msg);
			Logger.d("CanOne", String.format("Handler received message %s", msg.toString()));
			switch (msg.what) {
			case MSG_PUSH:
				Logger.d("CanOne", "Handler received MSG_PUSH");
				_push();
				break;
			}
		} catch (Exception e) {
			Logger.e("CanOne", "uncaught exception", e);
		}
	}

	private void _push() {
		ServiceFacade service = CanOne.getServiceFacade();
		// With no service facade nothing is read or sent and the rows stay.
		if (service != null) {
			Push pushLog = _createPush();
			if (pushLog != null) {
				try {
					PushAck pushAck = service.pushLog(pushLog);
					_deletePush(pushLog, pushAck);
				} catch (CanOneException e) {
					Logger.e("CanOne", "fail to push on server", e);
				}
			}else {
				Logger.i("CanOne", "nothing to push");
			}
		}
	}

	private Push _createPush() {
		Push pushLog = null;
		SQLiteDatabase db = CanOne.getDB();
		JSONSerializer serializer = CanOne.getJSONSerializer();
		if ((db != null) && (serializer != null)) {
			
			String table = "log_table";
			String[] columns = new String[] {"id", "time", "session_id", "fields", "navigation"};
			
			Cursor cursor = null;
			List<Log> logs = new LinkedList<Log>();
			try {
				// No ORDER BY is given, so which 100 rows are read is left to SQLite.
				cursor = db.query(table, columns, null, null, null, null, null, "100");
				while(cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex("id"));
					Date time = new Date(cursor.getLong(cursor.getColumnIndex("time")));
					String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
					String rawValues = cursor.getString(cursor.getColumnIndex("fields"));
					String rawNavigation = cursor.getString(cursor.getColumnIndex("navigation"));
					// A row whose JSON fails to parse is logged and left out of the push; since
					// deletion only considers ids in the push, it stays in the table.
					try {
						Map<String, Object> fields = null;
						if (rawValues != null) {
							fields = serializer.fromJSON(new JSONObject(rawValues), Values.class).getFields();
						}
						Navigation navigation = null;
						if (rawNavigation != null) {
							navigation = serializer.fromJSON(new JSONObject(rawNavigation), NavigationImpl.class);
						}
						logs.add(new LogImpl(id, time, sessionId, fields, navigation));
					} catch (JSONException e) {
						Logger.e("CanOne", "invalid log stored in db", e);
					} catch (JSONSerializerException e) {
						Logger.e("CanOne", "invalid log stored in db", e);
					}
				}
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// No Push is built from zero parsed rows, which _push reports as nothing to push.
			if (logs.size() > 0) {
				String idDevice = DeviceHelper.getAndroidId(CanOne.getContext());
				String appToken = CanOne.getAppConfig().getAppToken();
				pushLog = new PushImpl(idDevice, appToken, logs);
			}
		}
		return pushLog;
	}

	private void _deletePush(Push pushLog, PushAck pushAck) {
		SQLiteDatabase db = CanOne.getDB();
		if (db  != null) {
			
			String table = "log_table";
			String[] whereArgs = _confirmedId(pushLog.getLogs(), pushAck);
			if (whereArgs != null) {
				String whereClause = String.format("%s IN %s", "id", this._generateInPlaceholders(whereArgs));
				db.delete(table, whereClause, whereArgs);
				Logger.d("CanOne", String.format("logs %s pushed and deleted", Arrays.toString(whereArgs)));
			}
		}
	}

	private String[] _confirmedId(List<Log> logs, PushAck pushAck) {
		List<String> ids = new LinkedList<String>();
		for(Log log : logs) {
			String id = log.getId();
			// An ok ack confirms every id; otherwise an id is confirmed only when the ack carries
			// an id collection that does not contain it, and a missing collection confirms none.
			if (pushAck.getAck().equals(Ack.ok) || ((pushAck.getId() != null) && !pushAck.getId().contains(id))) {
				ids.add(id);
			}
		}
		// Returns null instead of an empty array so _deletePush skips the delete.
		return ids.size() > 0 ? ids.toArray(new String[ids.size()]) : null;
	}

	/**
	 * Builds one placeholder per id, e.g. three ids give (?,?,?), so the ids are bound as
	 * arguments rather than written into the SQL.
	 */
	private String _generateInPlaceholders(String[] whereArgs) {
		String placeholders = "(";
		for(int i=0; i < whereArgs.length; i++) {
			if (i > 0) {
				placeholders += ",";
			}
			placeholders += "?";
		}
		placeholders += ")";
		return placeholders;
	}
}
