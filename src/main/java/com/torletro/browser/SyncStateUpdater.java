/*
 * Runs on the UI thread after a sync state arrives; it selects the switch and shows the auto-sync
 * label for any state other than UNSYNC, then shows both views.
 */
package com.torletro.browser;

import android.view.View;

import com.torletro.mediacloud.model.SyncState;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class SyncStateUpdater implements Runnable {
    final SyncStateCallback parent;

    SyncStateUpdater(SyncStateCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // A null state also counts as selected here, because only UNSYNC turns the switch off.
        final boolean selected = (parent.syncState.get() != SyncState.UNSYNC);
        parent.switchView.setSelected(selected);
        parent.syncText.setSelected(selected);
        parent.syncText.setText(selected ? R.string.Auto_Sync : R.string.Sync);
        parent.switchView.setVisibility(View.VISIBLE);
        parent.syncText.setVisibility(View.VISIBLE);
    }
}
