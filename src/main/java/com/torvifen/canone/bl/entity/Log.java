/*
 * Read-only view of one usage event; each constant is the JSON key that LogImpl's JSONElement
 * annotations give the matching getter.
 */
package com.torvifen.canone.bl.entity;

import java.util.Date;
import java.util.Map;

/**
 * One usage event. The constants are its JSON keys.
 */
public interface Log {
	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String SESSION_ID = "sessionId";
	public static final String FIELDS = "fields";
	public static final String NAVIGATION = "navigation";

	public String getId();

	public Date getTime();

	public String getSessionId();

	public Map<String, Object> getFields();

	public Navigation getNavigation();
}
