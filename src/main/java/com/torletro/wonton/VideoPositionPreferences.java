/*
 * Stores per-video playback state in the preference store named CLVideoPositionPreferences, keyed
 * by the path with the numeric key appended: the resume position as a decimal string under that
 * key, and the subtitle name and audio track index under the same key plus _SUBTITLE or
 * _AUDIO_TRACK. It also keeps the last played folder and file, the minimum duration setting and a
 * DTS flag. Methods marked JavascriptInterface can be called from WebView JavaScript.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public final class VideoPositionPreferences extends PreferenceStore {

    private static VideoPositionPreferences instance = null;

    private VideoPositionPreferences(Activity activity) {
        super(activity, "CLVideoPositionPreferences");
    }

    public synchronized static VideoPositionPreferences getInstance(Activity activity) {
        if (instance == null) {
            instance = new VideoPositionPreferences(activity);
        }
        return instance;
    }

    public void saveResumePoint(String path, long key, long minimumDurationInSec, long position) {
        // Positions above 1000 are saved; otherwise the stored point is deleted when position is 0
        // or above minimumDurationInSec, and left untouched from 1 up to that value. With a
        // minimum of 300: 1500 is saved as the string 1500 under path plus key, for example
        // /v/a.mp4 and 42 give /v/a.mp442; 500 deletes it; 200 leaves it as it was; 0 deletes it.
        if (position > 1000) {
            putString(path + String.valueOf(key), String.valueOf(position));
        } else if (position > minimumDurationInSec || position == 0) {
            deleteResumePoint(path, key);
        }
    }

    public void saveResumeSubtitleName(String path, long key, String value) {
        putString(path + String.valueOf(key) + "_SUBTITLE", value);
    }

    public String getResumeSubtitleName(String path, long key) {
        return getString(path + String.valueOf(key) + "_SUBTITLE");
    }

    public void deleteResumeSubtitleName(String path, long key) {
        String keyOfResumePoint = path + String.valueOf(key);
        remove(keyOfResumePoint + "_SUBTITLE");
    }

    public void saveResumeAudioTrackIndex(String path, long key, int trackindex) {
        putInt(path + String.valueOf(key) + "_AUDIO_TRACK", trackindex);
    }

    public int getResumeAudioTrackIndex(String path, long key) {
        return getInt(path + String.valueOf(key) + "_AUDIO_TRACK");
    }

    public void deleteResumeAudioTrackIndex(String path, long key) {
        String keyOfResumePoint = path + String.valueOf(key);
        remove(keyOfResumePoint + "_AUDIO_TRACK");
    }

    public void setResumeVideoMinimumDuration(long minimumDurationInSec) {
        putLong("ResumeVideoMinimumDuration", minimumDurationInSec);
    }

    public long getResumeVideoMinimumDuration() {
        // 300 is returned when no minimum has been set.
        return getLong("ResumeVideoMinimumDuration", 300L);
    }

    public void savePlayedPath(String key, String path) {
        // Any key other than PLAYED_FOLDER, null included, selects the file entry; the same rule
        // holds in deletePlayedPath and getPlayedPath.
        if ("PLAYED_FOLDER".equals(key)) {
            putString("PLAYED_FOLDER", path);
        } else {
            putString("PLAYED_FILE", path);
        }
    }

    @JavascriptInterface
    public void deleteResumePoint(String path, long key) {
        remove(path + String.valueOf(key));
    }

    @JavascriptInterface
    public void deletePlayedPath(String key) {
        if ("PLAYED_FOLDER".equals(key)) {
            remove("PLAYED_FOLDER");
        } else {
            remove("PLAYED_FILE");
        }
    }

    public long getResumePoint(String uniqueKey) {
        // The position was stored as a decimal string and is parsed back into a long here.
        return Long.valueOf(getString(uniqueKey));
    }

    @JavascriptInterface
    public String getPlayedPath(String key) {
        String ret = null;
        if ("PLAYED_FOLDER".equals(key)) {
            ret = getString("PLAYED_FOLDER");
        } else {
            ret = getString("PLAYED_FILE");
        }
        return ret;
    }

    public boolean isRecordExist(String uniqueKey) {
        // True when the parsed position is zero or more.
        return getResumePoint(uniqueKey) >= 0;
    }

    @JavascriptInterface
    public String getPlayedFolderKey() {
        return "PLAYED_FOLDER";
    }

    @JavascriptInterface
    public String getPlayedFileKey() {
        return "PLAYED_FILE";
    }

    public void setIsDTSEnable(boolean IsDtsEnableValue) {
        SharedPreferences settings = preferences;
        SharedPreferences.Editor editor = settings.edit();
        // Written straight through the editor of the underlying preferences; apply updates the
        // in-memory values at once and writes to disk in the background.
        editor.putBoolean("VideoIsDtsEnable", IsDtsEnableValue);
        editor.apply();
    }

    public boolean isDTSEnable() {
        boolean is_dts_enable=false;
        is_dts_enable = getBoolean("VideoIsDtsEnable", false);
        return is_dts_enable;
    }
}
