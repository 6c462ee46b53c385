/*
 * Cancel handler for script dialogs: it reports the remembered Cancel button index to the script
 * callback, as if that button had been pressed.
 */
package com.torletro.widget;

import com.torletro.huf4android.HufHost;

final class DialogDismissHandler implements DialogCancelListener {
    final DialogController owner;

    DialogDismissHandler(final DialogController p) {
        this.owner = p;
    }

    @Override
    public final void onCancel() {
        // With no Cancel button (index -1), the cancel is ignored and the dialog reference is
        // kept.
        if (owner.cancelIndex >= 0) {
            String [] args = new String[1];
            args[0] = String.valueOf(owner.cancelIndex);
            HufHost.callJSFunction(owner.host, "huf.pal.onDlgJAVACallback", args);
            // Only the reference is cleared here; dismiss() is not called.
            owner.dialog = null;
        }
    }
}
