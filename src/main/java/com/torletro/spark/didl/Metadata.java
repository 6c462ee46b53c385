/*
 * Holds the metadata fields and resource list of a DIDL object, and serializes them as a JSON
 * object. Fields go into a free-form map through putValue. write emits only a fixed set of known
 * keys, in a fixed order, and skips those that are null; keys outside that set are never written.
 */
package com.torletro.spark.didl;

import java.util.ArrayList;
import java.util.HashMap;

public final class Metadata extends JsonSerializable {

	/**
	 * These getters cast to String, so a known key stored with a non-string value throws
	 * ClassCastException when written.
	 */
	private String getTitle() {
		return (String) getValue("title");
	}
	private String getArtist() {
		return (String) getValue("artist");
	}
	public final String getAlbumArtUri() {
		return (String) getValue("albumArtURI");
	}
	private String getMediaPath() {
		return (String) getValue("mediaAbsFilePath");
	}
	private String getGenre() {
		return (String) getValue("genre");
	}
	private String getAlbum() {
		return (String) getValue("album");
	}
	private String getAlbumId() {
		return (String) getValue("albumId");
	}
	private String getUpnpClass() {
		return (String) getValue("upnpclass");
	}
	private String getSongTrackId() {
		return (String) getValue("songTrackID");
	}
	private String getFilePath() {
		return (String) getValue("filePath");
	}

	public Resource getFirstResource() {
		// Throws IndexOutOfBoundsException when no resource has been added.
		return resources.get(0);
	}
	public void addResource(Resource res) {
		resources.add(res);
	}
	private Object getValue(String key) {
		return fields.get(key);
	}
	public void putValue(String key, Object value) {
		fields.put(key, value);
	}

	@Override
	public final StringBuilder write(StringBuilder builder) {
		if (getTitle() != null) {
			addProperty("title", getTitle());
		}
		if (getAlbum() != null) {
			addProperty("album", getAlbum());
		}
		if (getAlbumId() != null) {
			addProperty("albumId", getAlbumId());
		}
		if (getArtist() != null) {
			addProperty("artist", getArtist());
		}
		if (getAlbumArtUri() != null) {
			addProperty("albumArtURI", getAlbumArtUri());
		}
		if (getGenre() != null) {
			addProperty("genre", getGenre());
		}
		if (getUpnpClass() != null) {
			addProperty("upnpclass", getUpnpClass());
		}
		if (resources.size() != 0) {
			// The list is passed as an ArrayList, so it is written as a JSON array of resource
			// objects.
			addProperty("res", resources);
		}
		if (getMediaPath() != null) {
			addProperty("mediaAbsFilePath", getMediaPath());
		}		
		if (getSongTrackId() != null) {
			addProperty("songTrackID", getSongTrackId());
		}
		if (getFilePath() != null) {
			addProperty("filePath", getFilePath());
		}			
		return super.write(builder);
	}
	private ArrayList<Resource> resources = new ArrayList<Resource>();
	private HashMap<String, Object> fields = new HashMap<String, Object>();
}
