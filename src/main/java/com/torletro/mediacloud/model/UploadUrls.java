/*
 * Reads the upload URLs nested under the "URL" object, using dotted key paths; a missing key gives
 * null.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

/**
 * RESTful response of upload urls info.
 * 
 */
public final class UploadUrls extends JsonWrapper {
	public UploadUrls(JSONObject json) {
		super(json);
	}
	
	public final String getComplete() {
		return getString("URL.complete");
	}
	
	public final String getList() {
		return getString("URL.list");
	}
	
	public final String getUpload(int index) {
		// getUpload(2) reads key "2" of the "uploads" object; if "uploads" is an array instead,
		// the lookup fails and null is returned.
		return getString("URL.uploads." + String.valueOf(index));
	}
	
	public final String getAbort() {
		return getString("URL.abort");
	}
}
