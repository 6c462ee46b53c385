package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tags of media file item.
 */
public class MediaTags extends JsonWrapper {
	/** Overrides the thumbnail URL when set. */
	private String name;
	
	private static final String TAG = MediaTags.class.getSimpleName();
	
	public static final MediaTags empty() {
		return new MediaTags(new JSONObject());
	}
	
	public MediaTags(JSONObject json) {
		super(json);
	}
	
	public final String getName() {
		return getString("name");
	}
	
	public final void setName(String name) {
		super.put("name", name);
	}
	
	public final String getThumbPath() {
		return getString("thumbPath");
	}
	
	public final void setThumbPath(String thumbPath) {
		super.put("thumbPath", thumbPath);
	}
	
	public final String getRefPath() {
		return getString("refPath");
	}
	
	public final void setRefPath(String refPath) {
		super.put("refPath", refPath);
	}
	
	public final String getTitle() {
		return getString("title");
	}
	
	public final void setTitle(String title) {
		super.put("title", title);
	}
	
	public final String getArtist() {
		return getString("artist");
	}
	
	public final void setArtist(String artist) {
		super.put("artist", artist);
	}
	
	public final String getGenre() {
		return getString("genre");
	}
	
	public final String getAlbumTitle() {
		return getString("albumTitle");
	}
	
	public final void setAlbumTitle(String albumTitle) {
		super.put("albumTitle", albumTitle);
	}
	
	public final String getAlbumArtist() {
		final String tmpVal = getString("albumArtist");
		// An empty albumArtist falls back to artist.
		return TextUtils.isEmpty(tmpVal) ? getString("artist") : tmpVal;
	}
	
	public final void setAlbumArtist(String albumArtist) {
		super.put("albumArtist", albumArtist);
	}
	
	public final int getTrackNumber() {
		return getInt("trackNumber");
	}
	
	/**
	 * Get media duration.
	 */
	public final long getDuration() {
		// Seconds to milliseconds; a missing value gives 0.
		return getLong("duration") * 1000L;
	}
	
	/**
	 * Set media duration.
	 */
	public final void setDuration(Long duration) {
		// Stored in seconds and truncated, e.g. 1500 ms is stored as 1; a null argument throws
		// NullPointerException.
		super.put("duration", duration / 1000L);
	}
	
	/**
	 * Set media resolution X.
	 */
	public final void setResolutionX(Integer resolution) {
		super.put("resolutionX", resolution);
	}
	
	/**
	 * Set media resolution Y.
	 */
	public final void setResolutionY(Integer resolution) {
		super.put("resolutionY", resolution);
	}
	
	/**
	 * Get media orientation.
	 */
	public final int getOrientation() {
		return getInt("orientation");
	}
	
	/**
	 * Set media orientation.
	 */
	public final void setOrientation(Integer orientation) {
		super.put("orientation", orientation);
	}
	
	/**
	 * Get media creation time.
	 */
	public final long getTakenDate() {
		return getLong("takenDate") * 1000L;
	}
	
	/**
	 * Set media creation time.
	 */
	public final void setTakenDate(Long take_date) {
		// The date parts below use the device's default time zone, so year, month and day can
		// differ by zone.
		super.put("takenDate", take_date / 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(take_date);
		super.put("year", cal.get(Calendar.YEAR));	// Absolute
		// Calendar.MONTH is zero-based, so January is stored as 1.
		super.put("month", cal.get(Calendar.MONTH) + 1); // Offset to 1.
		super.put("day", cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Get origin file path.
	 */
	public final String getFilePath() {
		return getString("filePath");
	}
	
	/**
	 * Set origin file path.
	 */
	public final void setFilePath(String path) {
		super.put("filePath", path);
	}
	
	public final PlaylistType getPlaylistType() {
		// Throws if playlistType is missing or unknown, because PlaylistType.fromValue rejects
		// such values.
		return PlaylistType.fromValue(getString("playlistType"));
	}
	
	/**
	 * Get paths of media file items in a playlist.
	 * @return the string array of paths or null on error.
	 */
	public final String[] getMediaList() {
		String[] mediaList = null;
		final JSONArray jsonArr = getArray("mediaList");
		// Missing list returns null, not an empty array.
		if (jsonArr == null) {
			Log.w(TAG, "getMediaList but null.");
		} else {
			final int num = jsonArr.length();
			mediaList = new String[num];
			for (int i = 0; i < num; ++i) {
				try {
					mediaList[i] = jsonArr.getString(i);
				} catch (JSONException ex) {
					// A non-string entry is logged and leaves a null slot at that index.
					Log.w(TAG, "array.getString[" + i + "] failed", ex);
				}
			}
		}
		
		return mediaList;
	}
	
	/**
	 * Get number of media matches.
	 */
	public final int getNumberOfMatches() {
		return getInt("numberOfMatches");
	}
	
	/**
	 * Get thumbnail URL in server cloud.
	 */
	public final String getThumbUrl() {
		// The name field is never assigned in this class, so the thumbPath form is what is
		// returned.
		return !TextUtils.isEmpty(name) ? 
			name : (!TextUtils.isEmpty(getString("thumbPath")) ? 
					"http-cld://" + getString("thumbPath") : null);
	}
}
