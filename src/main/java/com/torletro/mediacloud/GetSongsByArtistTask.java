/*
 * Returns a page of up to 30 songs by one artist, read from the local database for the current
 * user after the sign-in check and waitForSync. The offset selects the page. Failures are logged
 * and reported as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetSongsByArtistTask implements Runnable {
    final CloudManager manager;
    final String artist;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetSongsByArtistTask(CloudManager manager, String artist, int offset, AsyncCallback callback) {
        this.manager = manager;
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
            this.callback.onResult(this.manager.database.getFilesByArtist(this.manager.userId, this.artist, this.pageSize, this.offset));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getSongsByArtist failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
