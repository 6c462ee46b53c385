/*
 * Callbacks for a dialog's confirm and dismiss events, plus a busy-state message update.
 */
package com.torletro.widget;

public interface DialogEventListener {
    void onConfirm();

    void showMessage(boolean busy, String text);

    void onDismiss();
}
