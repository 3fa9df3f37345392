/*
 * The outgoing batch that pushLog serializes as the POST body; the constructor takes the device
 * id, app token and logs, and each getter's JSONElement names its key from Push's constants.
 */
package com.torvifen.canone.bl.entity.impl;

import com.torvifen.canone.bl.entity.Log;
import com.torvifen.canone.bl.entity.Push;

import java.util.List;

import org.interaction.framework.serialization.JSONElement;

public class PushImpl implements Push {
	private String mIdDevice;
	private String mAppToken;
	private List<Log> mLogs;

	public PushImpl(String idDevice, String appToken, List<Log> logs) {
		mIdDevice = idDevice;
		mAppToken = appToken;
		// The list is kept, not copied, so logs added before the push is sent go out with it.
		mLogs = logs;
	}

	@JSONElement(name = Push.ID_DEVICE, type = String.class)
	public String getIdDevice() {
		return mIdDevice;
	}

	@JSONElement(name = Push.APP_TOKEN, type = String.class)
	public String getAppToken() {
		return mAppToken;
	}

	@JSONElement(name = Push.LOGS, type = List.class)
	public List<Log> getLogs() {
		return mLogs;
	}
}
