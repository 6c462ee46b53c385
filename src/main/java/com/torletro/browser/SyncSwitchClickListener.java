/*
 * Toggles the album's sync setting when the header switch is tapped. It flips the shared state
 * between UNSYNC and SYNCING, sends the new value to the sync handler, and updates the switch and
 * label at once, without waiting for confirmation.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.mediacloud.model.SyncState;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.concurrent.atomic.AtomicReference;

final class SyncSwitchClickListener implements View.OnClickListener {

    final AlbumTrackListAdapter adapter;
    final AtomicReference<SyncState> syncState;
    final TextView syncText;
    final View switchView;

    SyncSwitchClickListener(AlbumTrackListAdapter adapter, AtomicReference<SyncState> syncState, View switchView, TextView syncText) {
        this.adapter = adapter;
        this.syncState = syncState;
        this.switchView = switchView;
        this.syncText = syncText;
    }

    @Override
    public final void onClick(final View v) {
        // Any state other than UNSYNC, including null before the first result, becomes UNSYNC; for
        // example, null turns into UNSYNC and UNSYNC turns into SYNCING.
        SyncState val = (this.syncState.get() != SyncState.UNSYNC ? SyncState.UNSYNC : SyncState.SYNCING);
        this.syncState.set(val);
        adapter.syncListener.syncPlaylist(adapter.albumKey, val);

        final boolean selected = (val == SyncState.SYNCING);
        switchView.setSelected(selected);
        syncText.setSelected(selected);
        syncText.setText(selected ? R.string.Auto_Sync : R.string.Sync);
    }
}
