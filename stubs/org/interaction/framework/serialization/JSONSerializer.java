/*
 * Stand-in for the JSON mapper of an outside library that no package registry serves
 * (org.interaction.framework.serialization). Written from its callers in this project.
 */
package org.interaction.framework.serialization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps objects to JSON through their @JSONElement methods. Writing calls each annotated getter of
 * the object's runtime class and puts its value under the annotation's name (null values are left
 * out); reading builds the class through its public no-arg constructor and calls each annotated
 * one-argument method with the key's value converted to the annotation's type (absent or null keys
 * are skipped).
 * Values: String, numbers, Boolean as they are; Date as epoch milliseconds (written only); enums
 * by name; Map as an object; Collection as an array; annotated objects as nested objects.
 */
public class JSONSerializer {
	private static final JSONSerializer INSTANCE = new JSONSerializer();

	public static JSONSerializer getInstance() {
		return INSTANCE;
	}

	public JSONObject getJSON(Object object) throws JSONSerializerException {
		JSONObject json = new JSONObject();
		try {
			for (Method method : object.getClass().getMethods()) {
				JSONElement element = method.getAnnotation(JSONElement.class);
				if ((element != null) && (method.getParameterTypes().length == 0)) {
					json.put(element.name(), toJSON(method.invoke(object)));
				}
			}
		} catch (Exception e) {
			throw new JSONSerializerException("cannot write " + object.getClass().getName(), e);
		}
		return json;
	}

	public <T> T fromJSON(JSONObject json, Class<T> type) throws JSONSerializerException {
		try {
			T object = type.newInstance();
			for (Method method : type.getMethods()) {
				JSONElement element = method.getAnnotation(JSONElement.class);
				if ((element != null) && (method.getParameterTypes().length == 1) && !json.isNull(element.name())) {
					method.invoke(object, fromValue(json.get(element.name()), element.type()));
				}
			}
			return object;
		} catch (JSONSerializerException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONSerializerException("cannot read " + type.getName(), e);
		}
	}

	/**
	 * Fills a new instance of the given collection class with the array's items read as type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> List<T> fromJSON(JSONArray json, Class<? extends Collection> collection_type, Class<T> type) throws JSONSerializerException {
		try {
			Collection<T> collection = collection_type.newInstance();
			for (int i = 0; i < json.length(); i++) {
				collection.add(json.isNull(i) ? null : (T)fromValue(json.get(i), type));
			}
			return (List<T>)collection;
		} catch (JSONSerializerException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONSerializerException("cannot read " + collection_type.getName(), e);
		}
	}

	private Object toJSON(Object value) throws JSONSerializerException, JSONException {
		if (value == null) {
			return null;
		}
		if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean)) {
			return value;
		}
		if (value instanceof Date) {
			return ((Date)value).getTime();
		}
		if (value instanceof Enum) {
			return ((Enum<?>)value).name();
		}
		if (value instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
				Object item = toJSON(entry.getValue());
				json.put(String.valueOf(entry.getKey()), item == null ? JSONObject.NULL : item);
			}
			return json;
		}
		if (value instanceof Collection) {
			JSONArray json = new JSONArray();
			for (Object item : (Collection<?>)value) {
				item = toJSON(item);
				json.put(item == null ? JSONObject.NULL : item);
			}
			return json;
		}
		for (Method method : value.getClass().getMethods()) {
			if (method.isAnnotationPresent(JSONElement.class)) {
				return getJSON(value);
			}
		}
		return value.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object fromValue(Object value, Class<?> type) throws JSONSerializerException, JSONException {
		if ((value == null) || (value == JSONObject.NULL)) {
			return null;
		}
		if (type == String.class) {
			return value.toString();
		}
		if ((type == Integer.class) || (type == int.class)) {
			return value instanceof Number ? ((Number)value).intValue() : Integer.valueOf(value.toString());
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>)type, value.toString());
		}
		if ((value instanceof JSONObject) && !Map.class.isAssignableFrom(type) && (type != Object.class)) {
			return fromJSON((JSONObject)value, type);
		}
		return toJava(value);
	}

	/**
	 * Plain Java form of a JSON value: objects as maps, arrays as lists.
	 */
	private Object toJava(Object value) throws JSONException {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject)value;
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(json.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray json = (JSONArray)value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < json.length(); i++) {
				list.add(toJava(json.get(i)));
			}
			return list;
		}
		return value;
	}
}
