/*
 * Returns a page of up to 30 songs for the current user from the local database, starting at the
 * given offset. The sign-in check and waitForSync run first. Failures are logged and reported as a
 * CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetSongsTask implements Runnable {
    final CloudManager manager;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetSongsTask(CloudManager manager, int offset, AsyncCallback callback) {
        this.manager = manager;
        this.pageSize = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureSignedIn();
            this.manager.waitForSync();
            this.callback.onResult(this.manager.database.getSongs(this.manager.userId, this.pageSize, this.offset));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getSongs failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
