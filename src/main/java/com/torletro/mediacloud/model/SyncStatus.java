/*
 * Reads the fields of a sync status response; a missing field reads as false or 0.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

/**
 * RESTful response of current sync status.
 * 
 */
public final class SyncStatus extends JsonWrapper {
	public SyncStatus(JSONObject json) {
		super(json);
	}
	
	public final boolean hasChanged() {
		// A missing field gives false, so it reads as no change.
		return getBoolean("hasChanged");
	}
	
	public final int getStartRevision() {
		return getInt("startRevision");
	}
	
	public final int getLatestRevision() {
		return getInt("latestRevision");
	}
	
	public final int getPurgeTo() {
		return getInt("purgeTo");
	}
}
