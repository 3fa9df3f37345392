/*
 * Holds one usage event, set whole by the constructor and exposed through getters whose
 * JSONElement annotations name each key from Log's constants, with its type. It has no setters, so
 * its values change only through the objects it was given.
 */
package com.torvifen.canone.bl.entity.impl;

import com.torvifen.canone.bl.entity.Log;
import com.torvifen.canone.bl.entity.Navigation;

import java.util.Date;
import java.util.Map;

import org.interaction.framework.serialization.JSONElement;

public class LogImpl implements Log {
	private String mId;
	private Date mTime;
	private String mSessionId;
	private Map<String, Object> mFields;
	private Navigation mNavigation;

	/**
	 * References are stored as given, so the caller's fields map and navigation stay shared with
	 * this log.
	 */
	public LogImpl(String id, Date time, String sessionId, Map<String, Object> fields, Navigation navigation) {
		mId = id;
		mTime = time;
		mSessionId = sessionId;
		mFields = fields;
		mNavigation = navigation;
	}

	@JSONElement(name = Log.ID, type = String.class)
	public String getId() {
		return mId;
	}

	@JSONElement(name = Log.TIME, type = Date.class)
	public Date getTime() {
		return mTime;
	}

	@JSONElement(name = Log.SESSION_ID, type = String.class)
	public String getSessionId() {
		return mSessionId;
	}

	@JSONElement(name = Log.FIELDS, type = Map.class)
	public Map<String, Object> getFields() {
		return mFields;
	}

	@JSONElement(name = Log.NAVIGATION, type = NavigationImpl.class)
	public Navigation getNavigation() {
		return mNavigation;
	}
}
