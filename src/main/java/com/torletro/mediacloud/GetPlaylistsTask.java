/*
 * Returns the current user's playlists of one type after the sign-in check and waitForSync. It
 * calls queryPlaylists with false as the last argument, where GetSyncPlaylistsTask passes true.
 * Failures are logged and passed on as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.PlaylistType;

final class GetPlaylistsTask implements Runnable {
    final CloudManager manager;
    final PlaylistType playlistType;
    final AsyncCallback callback;

    GetPlaylistsTask(CloudManager manager, PlaylistType playlistType, AsyncCallback callback) {
        this.manager = manager;
        this.playlistType = playlistType;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureSignedIn();
            this.manager.waitForSync();
            this.callback.onResult(this.manager.queryPlaylists(this.manager.userId, this.playlistType, false));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getPlaylists failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
