/*
 * Receives the sync state requested for the album's header switch. A success stores the state in
 * the reference shared with the switch's click listener, then updates the switch on the UI thread.
 * A failure only makes the switch and its label visible, without changing the stored state.
 */
package com.torletro.browser;

import android.view.View;
import android.widget.TextView;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.SyncState;

import java.util.concurrent.atomic.AtomicReference;

final class SyncStateCallback extends AsyncCallback {
    final AlbumTrackListAdapter adapter;
    final AtomicReference<SyncState> syncState;
    final View switchView;
    final TextView syncText;

    SyncStateCallback(AlbumTrackListAdapter adapter, AtomicReference<SyncState> syncState, View switchView, TextView syncText) {
        this.adapter = adapter;
        this.syncState = syncState;
        this.switchView = switchView;
        this.syncText = syncText;
    }

    @Override
    public final void onFailure(Object error) {
        // The result may arrive off the UI thread, so view changes are posted with runOnUiThread.
        adapter.host.runOnUiThread(new VisibilityShower(this));
    }

    @Override
    public final void onSuccess(Object result) {
        final SyncState state = (SyncState)result;
        this.syncState.set(state);
        adapter.host.runOnUiThread(new SyncStateUpdater(this));
    }
}
