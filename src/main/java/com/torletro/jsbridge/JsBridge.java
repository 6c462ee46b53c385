package com.torletro.jsbridge;

import android.app.Activity;

/** The host's side of the JavaScript bridge: Java code calls page functions through it. */
public interface JsBridge {

    /** Calls a page function now (on the UI thread). */
    void CallJSFunction(String method, String[] params);

    /** Queues a page function call. */
    void AddJSFunction(String method, String[] params);

    /**
     * The activity hosting the page that these calls reach.
     */
    Activity getActivity();
}
