/*
 * Runs on the UI thread after fetching the sync state fails, making the switch and its label
 * visible with whatever selection and text they already have.
 */
package com.torletro.browser;

import android.view.View;

final class VisibilityShower implements Runnable {
    final SyncStateCallback parent;

    VisibilityShower(SyncStateCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.switchView.setVisibility(View.VISIBLE);
        parent.syncText.setVisibility(View.VISIBLE);
    }
}
