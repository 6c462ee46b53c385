package com.torletro.mediacloud.model;

import org.json.JSONObject;

/**
 * RESTful response of download file.
 * 
 */
public final class DownloadInfo extends JsonWrapper {
	/** Wrapped metadata of file. */
	private final FileItem metadata;
	
	public DownloadInfo(JSONObject json) {
		super(json);
		
		final JSONObject obj = getObject("metadata");
		// An empty FileItem stands in for missing metadata so the field is never null.
		metadata = obj == null ? new FileItem(new JSONObject()) 
				: new FileItem(obj);
	}
	
	/**
	 * Get URL to download referenced file.
	 */
	public final String getDownloadUrl() {
		return getString("downloadURL");
	}
}
