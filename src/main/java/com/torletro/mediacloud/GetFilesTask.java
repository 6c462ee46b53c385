/*
 * Returns one page of up to 30 files under a path in ascending order, after the sign-in check and
 * waitForSync. Failures are logged and passed on as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetFilesTask implements Runnable {
    final CloudManager manager;
    final String path;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetFilesTask(CloudManager manager, String path, int offset, AsyncCallback callback) {
        this.manager = manager;
        this.path = path;
        this.pageSize = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureSignedIn();
            this.manager.waitForSync();
            this.callback.onResult(this.manager.queryFiles(this.path, SortOrder.ASC, this.pageSize, this.offset));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getFiles failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
