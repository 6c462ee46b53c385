/*
 * Returns the current user's playlists of one type by calling queryPlaylists with true as its last
 * argument. It neither checks sign-in nor calls waitForSync first. Errors are logged and passed on
 * as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.PlaylistType;

final class GetSyncPlaylistsTask implements Runnable {
    final CloudManager manager;
    final PlaylistType playlistType;
    final AsyncCallback callback;

    GetSyncPlaylistsTask(CloudManager manager, PlaylistType playlistType, AsyncCallback callback) {
        this.manager = manager;
        this.playlistType = playlistType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.callback.onResult(this.manager.queryPlaylists(this.manager.userId, this.playlistType, true));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getSyncPlaylists failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
