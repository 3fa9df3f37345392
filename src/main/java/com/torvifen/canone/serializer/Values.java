package com.torvifen.canone.serializer;

import java.util.Map;

import org.interaction.framework.serialization.JSONElement;

/**
 * The free key/value fields of a log, as stored in log_table's fields column.
 */
public class Values {
	public static final String FIELDS = "fields";

	private Map<String, Object> mFields;

	public Values() {
	}

	public Values(Map<String, Object> fields) {
		mFields = fields;
	}

	@JSONElement(name = FIELDS, type = Map.class)
	public Map<String, Object> getFields() {
		return mFields;
	}

	@JSONElement(name = FIELDS, type = Map.class)
	public Values setFields(Map<String, Object> fields) {
		mFields = fields;
		return this;
	}
}
