/*
 * Calls waitForSync, then returns the content of one playlist for the current user from
 * queryPlaylistContent. Unlike most of the list tasks, it does not check sign-in first. Errors are
 * logged and reported as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetPlaylistContentTask implements Runnable {
    final CloudManager manager;
    final String playlistPath;
    final AsyncCallback callback;

    GetPlaylistContentTask(CloudManager manager, String playlistPath, AsyncCallback callback) {
        this.manager = manager;
        this.playlistPath = playlistPath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.waitForSync();
            this.callback.onResult(this.manager.queryPlaylistContent(this.manager.userId, this.playlistPath));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getPlaylistContent failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
