/*
 * Marks an auto-synced playlist as SYNCED once all its media have downloaded. The playlist is
 * looked up again by path and updated only if it is still SYNCING, so a state changed in the
 * meantime is kept. Download errors are only logged and leave the playlist as it is.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.SyncState;

final class SyncPlaylistCallback extends AsyncCallback {
    final SyncPlaylistTask task;

    SyncPlaylistCallback(SyncPlaylistTask task) {
        this.task = task;
    }

    @Override
    public final void handleError(Object obj) {
        Log.e(CloudManager.LOG_TAG, "syncPlaylist#onError failed");
    }

    @Override
    public final void handleResult(Object obj) {
        Log.i(CloudManager.LOG_TAG, "Download auto-sync playlist completely");
        try {
            FileItem itemByPath = this.task.manager.getItemByPath(this.task.playlistId);
            if (itemByPath.getSyncState() == SyncState.SYNCING) {
                itemByPath.setSyncState(SyncState.SYNCED);
                this.task.manager.database.updateItem(this.task.manager.userId, itemByPath);
            }
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "syncPlaylist#onComplete failed", e);
        }
    }
}
