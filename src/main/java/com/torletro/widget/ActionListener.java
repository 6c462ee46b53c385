/*
 * Callback with no arguments, invoked when some action takes place.
 */
package com.torletro.widget;

public interface ActionListener {
    void onAction();
}
