/*
 * Click handler that only closes the controller's current dialog, used for single OK dialogs.
 */
package com.torletro.widget;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final DialogController owner;

    DismissClickListener(final DialogController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        this.owner.dismissDialog();
    }
}
