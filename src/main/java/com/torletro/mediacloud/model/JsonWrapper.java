package com.torletro.mediacloud.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper to access JSON object.
 * 
 */
public abstract class JsonWrapper {
	/** Data for JSON parsing. */
	private JSONObject json;
	
	private static final String TAG = JsonWrapper.class.getSimpleName();
	
	protected JsonWrapper() {
		this(new JSONObject());
	}
	
	public JsonWrapper(JSONObject json) {
		this.json = json;
	}
	
	public final boolean getBoolean(String name) {
		// Missing or non-boolean fields read as false, indistinguishable from a real false.
		boolean v = false;
		
		try {
			v = json.getBoolean(name);
		} catch (JSONException ex) {
			// Ignore missing field.
		}
		
		return v;
	}
	
	public final String getString(String name) {
		// A dotted name walks nested objects, e.g. "URL.complete" reads json.URL.complete; a key
		// containing a dot cannot be read directly.
		return getStringByPath(name.split("\\."));
	}
	
	/**
	 * Get string of target path.
	 * @param path the key of each level.
	 * @return the string of target path.
	 */
	private String getStringByPath(String... path) {
		// Any missing level or wrong type yields null rather than an exception.
		String v = null;
		
		try {
			JSONObject tmp = json;
			int i = 0;
			// Stops one short of the last key, which is read as a value rather than an object.
			for (; i < path.length - 1 && tmp != null; ++i) {
				tmp = tmp.getJSONObject(path[i]);
			}
			
			if (tmp != null) {
				v = tmp.getString(path[i]);
			}
		} catch (JSONException ex) {
			// Ignore missing field.
		}
		
		return v;
	}
	
	public final int getInt(String name) {
		return getIntByPath(name.split("\\."));
	}
	
	/**
	 * Get integer of target path.
	 * @param path the key of each level.
	 * @return the integer of target path.
	 */
	private int getIntByPath(String... path) {
		// Missing fields read as 0, so callers cannot tell absence from a real zero.
		int v = 0;
		
		try {
			JSONObject tmp = json;
			int i = 0;
			for (; i < path.length - 1 && tmp != null; ++i) {
				tmp = tmp.getJSONObject(path[i]);
			}
			
			if (tmp != null) {
				v = tmp.getInt(path[i]);
			}
		} catch (JSONException ex) {
			// Ignore missing field.
		}
		
		return v;
	}
	
	public final long getLong(String name) {
		long v = 0;
		
		try {
			v = json.getLong(name);
		} catch (JSONException ex) {
			// Ignore missing field.
		}
		
		return v;
	}
	
	protected final JSONObject getObject(String name) {
		JSONObject v = null;
		
		try {
			v = json.getJSONObject(name);
		} catch (JSONException ex) {
			// Ignore missing field.
		}
		
		return v;
	}
	
	protected final JSONArray getArray(String name) {
		JSONArray v = null;
		
		try {
			v = json.getJSONArray(name);
		} catch (JSONException ex) {
			// Ignore missing field.
		}
		
		return v;
	}
	
	public final String toJsonString() {
		return json.toString();
	}
	
	final void put(String name, Object value) {
		try {
			// A rejected value, such as NaN, is silently dropped and the old value kept.
			json.put(name, value);
		} catch (JSONException ex) {
			// Ignore invalid value.
		}
	}
}
