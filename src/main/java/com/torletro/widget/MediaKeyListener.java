/*
 * Script bridge that receives the play/pause, next and previous media keys.
 */
package com.torletro.widget;

import com.torletro.jsbridge.JavaScriptBridge;

public interface MediaKeyListener extends JavaScriptBridge {
    void onMediaKeyPlayPause();
    void onMediaKeyNext();
    void onMediaKeyPrevious();
}
