package com.torletro.huf4android;

import android.app.Activity;

import com.torletro.jsbridge.JavaScriptBridge;

/**
 * The video page's system bridge (HUFPALSYSUTIL); its page script is not part of the tree, so it
 * holds only its activity.
 */
public class PalSysUtil implements JavaScriptBridge {
    Activity activity;

    public PalSysUtil(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void release() {
        activity = null;
    }
}
