/*
 * Wraps one JSON record of a cloud file and reads its fields through the JsonWrapper getters,
 * which give null or 0 for missing fields. The "tags" sub-object is wrapped once, in the
 * constructor, as MediaTags. The display, timestamp and URL getters fall back through several
 * fields in turn. Stored times are seconds and are returned as milliseconds.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;

import org.json.JSONObject;

import com.torletro.mediacloud.util.CloudPaths;

/**
 * File item managed by remote cloud server.
 * 
 */
public final class FileItem extends JsonWrapper {
	private final MediaTags tags;
	private String url;
	private int localState;
	
	public FileItem(JSONObject json) {
		super(json);
		
		JSONObject tagsObj = getObject("tags");
		tags = tagsObj == null ? MediaTags.empty() : new MediaTags(tagsObj);
	}
	
	public final ActionType getAction() {
		// A missing action reads as null, so fromValue throws IllegalArgumentException; an unknown
		// value throws EnumConstantNotPresentException.
		return ActionType.fromValue(getString("action"));
	}
	
	public final void setAction(ActionType action) {
		// A null action is ignored and keeps the stored value.
		if (action != null)
			super.put("action", action.getValue());
	}
	
	public final long getSize() {
		return getLong("size");
	}
	
	public final String getMd5() {
		return getString("md5");
	}
	
	public final long getModified() {
		// Seconds become milliseconds; for example, 1500 gives 1500000.
		return getLong("modified") * 1000L;
	}
	
	public final String getPath() {
		return getString("path");
	}
	
	public final MediaType getMediaType() {
		// A missing or unknown mediaType gives Undefined instead of throwing.
		return MediaType.fromValue(getString("mediaType"));
	}
	
	public final int getRevision() {
		return getInt("revision");
	}
	
	public final String getMimeType() {
		return getString("mimeType");
	}
	
	public final boolean isPathValid() {
		return CloudPaths.isFilePath(getString("path"));
	}
	
	public final SyncState getSyncState() {
		// A missing isSync reads as 0, which maps to UNSYNC.
		return SyncState.fromValue(getInt("isSync"));
	}
	
	public final void setSyncState(SyncState state) {
		super.put("isSync", state.getValue());
	}
	
	/**
	 * Tries the tag title, then the tag name, then the file name of a file path, or else the
	 * parent folder name of the path.
	 */
	public final String getDisplayTitle() {
		String retV = tags.getTitle();
		if (retV == null) {
			retV = tags.getName(); 
			if (retV == null) {
				final String path = getString("path");
				if (CloudPaths.isFilePath(path)) {
					retV = CloudPaths.getFileName(path);
				} else {
					retV = CloudPaths.getParentFolderName(path);
				}
			}
		}
		
		return retV;
	}
	
	/**
	 * Same chain as getDisplayTitle, but the tag name is tried before the title.
	 */
	public final String getDisplayName() {
		String retV = tags.getName();
		if (retV == null) {
			retV = tags.getTitle();
			if (retV == null) {
				final String path = getString("path");
				if (CloudPaths.isFilePath(path)) {
					retV = CloudPaths.getFileName(path);
				} else {
					retV = CloudPaths.getParentFolderName(path);
				}
			}
		}
		
		return retV;
	}
	
	public final long getTimestamp() {
		// takenDate is 0 when missing, so the method falls to clientModified (in seconds) and then
		// to modified.
		long timestamp = tags.getTakenDate();
		if (timestamp <= 0) {
			timestamp = getLong("clientModified") * 1000L;
			if (timestamp <= 0) {
				timestamp = getModified();
			}
		}
		
		return timestamp;
	}
	
	public final MediaTags getTags() {
		return tags;
	}
	
	public final String getUrl() {
		return !TextUtils.isEmpty(url) ? 
			url : (!TextUtils.isEmpty(getString("path")) ? 
					"http-cld://" + getString("path") : null);
	}
	
	public final int getLocalState() {
		return localState;
	}
	
	public final void setLocalState(int state) {
		// localState lives only in this object and is never written to the JSON, so toJsonString
		// leaves it out.
		localState = state;
	}
}
