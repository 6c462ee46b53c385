/*
 * Click handler for a confirm dialog's cancel button: it runs the caller's optional listener, then
 * closes the owning dialog.
 */
package com.torletro.widget;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final DialogController owner;
    final View.OnClickListener listener;

    CancelClickListener(final DialogController owner, final View.OnClickListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
        // This runs even when no listener was supplied, so the button still closes the dialog.
        owner.dismissDialog();
    }
}
