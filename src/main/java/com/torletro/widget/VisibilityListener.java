/*
 * Notified after a view becomes shown or hidden.
 */
package com.torletro.widget;

public interface VisibilityListener {
    void onShown();
    void onHidden();
}
