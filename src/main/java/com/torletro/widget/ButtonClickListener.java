/*
 * Click handler for a button in a script-driven dialog: it closes the dialog, then passes the
 * button's index string to the script callback.
 */
package com.torletro.widget;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
    final ShowDialogTask owner;
    final String index;

    ButtonClickListener(final ShowDialogTask p, final String index) {
        this.owner = p;
        this.index = index;
    }

    @Override
    public final void onClick(final View v) {
        // Dismissing first clears the controller's dialog reference before the script callback is
        // invoked.
        owner.owner.dismissDialog();
        String[] args = new String[1];
        args[0] = this.index;
        owner.owner.host.CallJSFunction("huf.pal.onDlgJAVACallback", args);
    }
}
