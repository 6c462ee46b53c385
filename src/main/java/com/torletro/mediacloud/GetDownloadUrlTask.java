/*
 * Fetches a download URL for a cloud path after the authorization check and passes it to the
 * callback. Any failure is logged and reported as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetDownloadUrlTask implements Runnable {
    final CloudManager manager;
    final AsyncCallback callback;
    final String path;

    GetDownloadUrlTask(CloudManager manager, AsyncCallback callback, String path) {
        this.manager = manager;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureAuthorized();
            this.callback.onResult(this.manager.fetchDownloadUrl(this.path));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getDownloadUrl failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
