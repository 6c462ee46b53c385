/*
 * Sets a playlist's sync state and, when that state is SYNCING, starts downloading its media in
 * auto mode. It checks authorization, calls waitForSync and stores the new state for the current
 * user. It passes SyncPlaylistCallback so the state moves to SYNCED when the downloads finish.
 * Failures are only logged.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.SyncState;

final class SyncPlaylistTask implements Runnable {
    final CloudManager manager;
    final String playlistId;
    final SyncState state;

    SyncPlaylistTask(CloudManager manager, String playlistId, SyncState state) {
        this.manager = manager;
        this.playlistId = playlistId;
        this.state = state;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureAuthorized();
            this.manager.waitForSync();
            FileItem itemByPath = this.manager.getItemByPath(this.playlistId);
            itemByPath.setSyncState(this.state);
            this.manager.database.updateItem(this.manager.userId, itemByPath);
            if (itemByPath.getSyncState() == SyncState.SYNCING) {
                this.manager.downloadMediaItemsInPlaylist(itemByPath, true, new SyncPlaylistCallback(this));
            }
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "syncPlaylist failed: " + e.getMessage());
        }
    }
}
