/*
 * Tracks the downloads started by DownloadPlaylistItemsTask and reports once all of them have
 * finished. Each result stores its path at the index that path has in the requested list, and each
 * error adds to a failure count. Both lower the pending count. When it reaches zero, the download
 * manager is released and the callback receives either the paths array or an error.
 */
package com.torletro.mediacloud;

import com.torletro.callback.DownloadListener;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class DownloadTracker extends DownloadListener {
    final List requestedPaths;
    private AtomicInteger failedCount;
    final DownloadPlaylistItemsTask task;
    final DownloadManager download;
    String[] paths;
    AtomicInteger pendingCount;

    DownloadTracker(DownloadPlaylistItemsTask task, DownloadManager download, List requestedPaths) {
        this.task = task;
        this.pendingCount = new AtomicInteger(0);
        this.failedCount = new AtomicInteger(0);
        this.download = download;
        this.requestedPaths = requestedPaths;
    }

    @Override
    public final void handleError(Object obj) {
        this.failedCount.incrementAndGet();
        finishOne();
    }

    @Override
    public final void handleResult(Object obj) {
        String str = ((DownloadResult) obj).path;
        // If two requested entries share a local path, one download result fills both slots.
        for (int i = 0; i < this.requestedPaths.size(); i++) {
            if (((String) this.requestedPaths.get(i)).equals(str)) {
                this.paths[i] = str;
            }
        }
        finishOne();
    }

    @Override
    public final void handleProgress(Object obj) {
    }

    private void finishOne() {
        if (this.pendingCount.decrementAndGet() == 0) {
            this.download.release();
            if (this.task.callback != null) {
                if (this.failedCount.get() > 0) {
                    this.task.callback.onError(null);
                } else {
                    this.task.callback.onResult(this.paths);
                }
            }
        }
    }
}
