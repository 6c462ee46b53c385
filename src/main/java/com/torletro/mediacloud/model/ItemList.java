/*
 * Wraps a listing response whose "contents" array the constructor turns into FileItem objects.
 * addItem and addAll grow that list and then rewrite "totalSize" to the list length, so after
 * merging, totalSize counts the merged items rather than the server's figure.
 */
package com.torletro.mediacloud.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File item with the list of modified items or sub-files.
 * 
 */
public class ItemList extends JsonWrapper {
	/** The list of metadata wrapped in FileItem. */
	private final List items = new ArrayList();
	
	private static final String TAG = ItemList.class.getSimpleName();
	
	public ItemList() {
		super();
	}
	
	public ItemList(JSONObject json) {
		super(json);
		
		JSONArray jsonArr = getArray("contents");
		// A missing or empty array leaves the list empty.
		if (jsonArr == null || jsonArr.length() <= 0) 
			return;
		
		for (int i = 0; i < jsonArr.length(); ++i) {
			try {
				// An element that is not a JSON object is logged and skipped, so the list can be
				// shorter than the array.
				items.add(new FileItem(jsonArr.getJSONObject(i)));
			} catch (JSONException ex) {
				Log.w(TAG, "Wrap metadata(" + i + ") failed", ex);
			}
		}
	}
	
	/**
	 * Returns the live list; changes made through it do not update totalSize.
	 */
	public final List getItems() {
		return items;
	}
	
	public final int getTotalSize() {
		return getInt("totalSize");
	}
	
	public final int getLatestRevision() {
		return getInt("latestRevision");
	}
	
	public final int getPurgeTo() {
		return getInt("purgeTo");
	}
	
	public final void addItem(FileItem item) {
		if (item != null) {
			items.add(item);
			super.put("totalSize", items.size());
		}
	}
	
	public final void addAll(ItemList itemList) {
		// A null itemList throws NullPointerException here.
		List tmpItems = itemList.items;
		if (tmpItems != null) {
			items.addAll(tmpItems);
			// For example, 3 held items plus 2 merged ones set totalSize to 5.
			super.put("totalSize", items.size());
		}
	}
}
