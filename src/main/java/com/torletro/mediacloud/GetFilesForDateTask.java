/*
 * Returns one page of files in a directory for a given date, using the caller's sort order and a
 * fixed page size of 30. It checks sign-in and calls waitForSync before querying. Failures are
 * logged and reported as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class GetFilesForDateTask implements Runnable {
    final CloudManager manager;
    final String directory;
    final String date;
    final SortOrder sortOrder;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetFilesForDateTask(CloudManager manager, String directory, String date, SortOrder sortOrder, int offset, AsyncCallback callback) {
        this.manager = manager;
        this.directory = directory;
        this.date = date;
        this.sortOrder = sortOrder;
        this.pageSize = 30;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureSignedIn();
            this.manager.waitForSync();
            this.callback.onResult(this.manager.queryFilesForDate(this.directory, this.date, this.sortOrder, this.pageSize, this.offset));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getFilesForDate failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
