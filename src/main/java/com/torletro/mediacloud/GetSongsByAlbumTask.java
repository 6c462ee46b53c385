/*
 * Returns a page of up to 30 songs matching both an album and an artist. They are read from the
 * local database for the current user after the sign-in check and waitForSync. The offset selects
 * the page. Failures are logged and reported as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetSongsByAlbumTask implements Runnable {
    final CloudManager manager;
    final String album;
    final String artist;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetSongsByAlbumTask(CloudManager manager, String album, String artist, int offset, AsyncCallback callback) {
        this.manager = manager;
        this.album = album;
        this.artist = artist;
        this.pageSize = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureSignedIn();
            this.manager.waitForSync();
            this.callback.onResult(this.manager.database.getFilesByAlbum(this.manager.userId, this.album, this.artist, this.pageSize, this.offset));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getSongsByAlbum failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
