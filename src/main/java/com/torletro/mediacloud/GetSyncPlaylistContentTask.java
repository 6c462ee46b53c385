/*
 * Returns the content of one playlist for the current user. Unlike GetPlaylistContentTask, it
 * neither checks sign-in nor calls waitForSync before querying. Errors are logged and passed on as
 * a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetSyncPlaylistContentTask implements Runnable {
    final CloudManager manager;
    final String playlistPath;
    final AsyncCallback callback;

    GetSyncPlaylistContentTask(CloudManager manager, String playlistPath, AsyncCallback callback) {
        this.manager = manager;
        this.playlistPath = playlistPath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.callback.onResult(this.manager.queryPlaylistContent(this.manager.userId, this.playlistPath));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getSyncPlaylistContent failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
