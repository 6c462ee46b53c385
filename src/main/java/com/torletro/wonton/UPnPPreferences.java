/*
 * Keeps UPnP settings in one shared preference store named CLUPnPPreferences: a friendly name and
 * two flags, both read as on unless stored as false. getInstance creates the store on its first
 * call only, so any activity passed later is ignored.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;

public final class UPnPPreferences extends PreferenceStore {

    private static UPnPPreferences instance = null;
    private final String keyFriendlyName = "MY_FRIENDLY_NAME";
    private final String keyDmrEnabled = "DMREnabled";
    private final String keyDmsEnabled = "KEY_DMSEnabled";

    private UPnPPreferences(Activity activity) {
        super(activity, "CLUPnPPreferences");
    }

    public synchronized static UPnPPreferences getInstance(Activity activity) {
        if (instance == null) {
            instance = new UPnPPreferences(activity);
        }
        return instance;
    }

    public void setMyFriendlyName(String myFriendlyName) {
        this.putString(keyFriendlyName, myFriendlyName);
    }

    public void setDMREnabled(boolean enabled) {
        this.putBoolean(keyDmrEnabled, enabled);
    }

    public void setDMSEnabled(boolean enabled) {
        this.putBoolean(keyDmsEnabled, enabled);
    }

    @JavascriptInterface
    public String getMyFriendlyName() {
        String ret = this.getString(keyFriendlyName);
        String defaultUserName = "-1";
        // A stored value of -1 is replaced by the device model and written back, so later calls
        // return that model directly; this getter is also callable from WebView JavaScript.
        if (defaultUserName.equals(ret)) {
            ret = Build.MODEL;
            this.putString(keyFriendlyName, ret);
        }
        return ret;
    }

    public boolean isDMREnabled() {
        return this.getBoolean(keyDmrEnabled, true);
    }

    public boolean isDMSEnabled() {
        return this.getBoolean(keyDmsEnabled, true);
    }
}
