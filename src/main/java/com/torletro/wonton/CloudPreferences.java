/*
 * Keeps per-session cloud upload settings and revision counters in the CLCloudPreferences
 * preference file, reached through one lazily created instance. Each setting is stored under its
 * base key joined to the session ID with an underscore, so sessions never share a value. Unset
 * flags read false and unset revisions read 0. Scan times are the exception: they use
 * caller-supplied keys exactly as given.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

public class CloudPreferences extends PreferenceStore {
	private static final String tag = CloudPreferences.class.getSimpleName();

    private final String autoUploadPhotosKey = "AUTO_UPLOAD_PHOTOS";
    private final String autoUploadVideosKey = "AUTO_UPLOAD_VIDEOS";
    private final String use3GDataPlanKey = "USE_3G_DATA_PLAN";
	
	private static CloudPreferences instance = null;
    private CloudPreferences(Context context) {
        super(context, "CLCloudPreferences");
    }
	
	/**
	 * Synchronized so that concurrent first calls build only one instance; the context from the
	 * first call is the one kept.
	 */
	public synchronized static CloudPreferences getInstance(Context context) {
		if (instance == null) {
            instance = new CloudPreferences(context);
		}

		return instance;
	}
	
	/**
	 * The key is used untouched, with no session suffix, so the caller chooses the key and must
	 * reuse it to read or remove the value.
	 */
	public void setAutoUploadLastScantime(String key, long statueUpdate){
		putLong(key, statueUpdate);
	}
	
	public long getAutoUploadLastScantime(String key, long defaultValue){
		return getLong(key, defaultValue);
	}
	
	public void removeAutoUploadLastScanTime(String key){
		remove(key);
	}
	
	/**
	 * For example, session 7 writes the key AUTO_UPLOAD_PHOTOS_7, which isAutoUploadPhotos(7)
	 * reads back.
	 */
	public void setAutoUploadPhotos(int sessionID, boolean autoUploadPhotos) {
		putBoolean(autoUploadPhotosKey + "_" + sessionID, autoUploadPhotos);
	}

    public void setAutoUploadVideos(int sessionID, boolean autoUploadVideos) {
        putBoolean(autoUploadVideosKey + "_" + sessionID, autoUploadVideos);
    }
	
	public void setUse3GDataPlan(int sessionID, boolean use3GDataPlan) {
		putBoolean(use3GDataPlanKey + "_" + sessionID, use3GDataPlan);
	}
	
	public boolean isAutoUploadPhotos(int sessionID) {
		return getBooleanValue(autoUploadPhotosKey + "_" + sessionID);
	}
	
	public boolean isAutoUploadVideos(int sessionID) {
		return getBooleanValue(autoUploadVideosKey + "_" + sessionID);
	}
	
	public boolean isUse3GDataPlan(int sessionID) {
		return getBooleanValue(use3GDataPlanKey + "_" + sessionID);
	}
	
	public int getCloudRevision(int sessionID){
		return getInt("CLOUD_REVISION" + "_" + sessionID);
	}
	
	public void setCloudRevision(int sessionID, int revision){
		Log.v(tag, "setCloudRevision: " + sessionID + ", " + revision);	
		putInt("CLOUD_REVISION" + "_" + sessionID, revision);
	}
	
	public int getCloudStartRevision(int sessionID){
		return getInt("CLOUD_START_REVISION" + "_" + sessionID);
	}
	
	public void setCloudStartRevision(int sessionID, int revision){
		Log.v(tag, "setCloudStartRevision: " + sessionID + ", " + revision);
		// Setting a start revision also resets the current revision to the same number, so both
		// getters return it until setCloudRevision moves the current one.
		setCloudRevision(sessionID, revision);
		putInt("CLOUD_START_REVISION" + "_" + sessionID, revision);
	}
	
	public boolean getIsRemindedAutoUpload(int sessionID){
		return getBooleanValue("IS_REMINDED_AUTO_UPLOAD" + "_" + sessionID);
	}
	
	public void setIsRemindedAutoUpload(int sessionID, boolean revision){
		putBoolean("IS_REMINDED_AUTO_UPLOAD" + "_" + sessionID, revision);
	}
}
