/*
 * Asks the cloud service to abort the upload at the stored URL and passes its Boolean answer to
 * the callback. It checks authorization first and blocks the worker thread until the service
 * replies. Any failure is logged and turned into a CloudException for the callback's error path.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class AbortUrlTask implements Runnable {
    final CloudManager manager;
    final String uploadUrl;
    final AsyncCallback callback;

    AbortUrlTask(CloudManager manager, String uploadUrl, AsyncCallback callback) {
        this.manager = manager;
        this.uploadUrl = uploadUrl;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureAuthorized();
            Boolean aborted = (Boolean) CloudClient.getInstance(this.manager.appContext).abortUpload(this.uploadUrl).get();
            this.callback.onResult(aborted);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "abortUrl failed: " + e.getMessage());
            if (this.callback != null) {
                this.callback.onError(CloudException.fromException(e));
            }
        }
    }
}
