/*
 * Wraps a metadata response, turning each object in its "contents" array into MediaTags, in array
 * order. totalSize is read straight from the JSON and is not tied to the list length.
 */
package com.torletro.mediacloud.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapped metadata list in JSON object.
 * 
 */
public class MetadataList extends JsonWrapper {
	/** The list of metadata wrapped in MediaTags. */
	private final List items = new ArrayList();
	
	private static final String TAG = MetadataList.class.getSimpleName();
	
	public MetadataList(JSONObject json) {
		super(json);
		
		JSONArray jsonArr = getArray("contents");
		if (jsonArr == null || jsonArr.length() <= 0) 
			return;
		
		// An element that is not a JSON object is logged and skipped, leaving the list shorter.
		for (int i = 0; i < jsonArr.length(); ++i) {
			try {
				items.add(new MediaTags(jsonArr.getJSONObject(i)));
			} catch (JSONException ex) {
				Log.w(TAG, "Wrap metadata(" + i + ") failed", ex);
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public final List getItems() {
		return items;
	}
	
	public final int getTotalSize() {
		return getInt("totalSize");
	}
}
