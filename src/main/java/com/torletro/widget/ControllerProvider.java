/*
 * Script bridge that supplies whichever media-key controller is currently active.
 */
package com.torletro.widget;

import com.torletro.jsbridge.JavaScriptBridge;

public interface ControllerProvider extends JavaScriptBridge {
    MediaKeyListener getCurrentController();
}
