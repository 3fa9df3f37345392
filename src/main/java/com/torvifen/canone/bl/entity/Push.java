package com.torvifen.canone.bl.entity;

import java.util.List;

/**
 * A batch of logs sent by one device of one app. The constants are its JSON keys.
 */
public interface Push {
	public static final String ID_DEVICE = "idDevice";
	public static final String APP_TOKEN = "appToken";
	public static final String LOGS = "logs";

	public String getIdDevice();

	public String getAppToken();

	public List<Log> getLogs();
}
