/*
 * Asks the cloud service which parts of a multipart upload have arrived and returns them as a Set,
 * after the authorization check. The call blocks until the service replies. Failures are logged
 * and reported as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

import java.util.Set;

final class ListUploadTask implements Runnable {
    final CloudManager manager;
    final String uploadId;
    final AsyncCallback callback;

    ListUploadTask(CloudManager manager, String uploadId, AsyncCallback callback) {
        this.manager = manager;
        this.uploadId = uploadId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureAuthorized();
            Set uploadedParts = (Set) CloudClient.getInstance(this.manager.appContext).listUploadedParts(this.uploadId).get();
            this.callback.onResult(uploadedParts);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "listUpload failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
