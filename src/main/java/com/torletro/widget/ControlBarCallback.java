/*
 * Callbacks for a control bar being shown, hidden or reset.
 */
package com.torletro.widget;

public interface ControlBarCallback {
    void onShow();
    void onHide();
    void onReset();
}
