package com.torletro.jsbridge;

/** An object the host exposes to its page; released when the host goes. */
public interface JavaScriptBridge {

    /**
     * PureWebView calls this from onDestroy, after removing the interface.
     */
    void release();
}
