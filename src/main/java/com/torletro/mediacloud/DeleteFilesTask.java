/*
 * Deletes a collection of cloud paths in parallel and reports progress and the overall outcome
 * through a DownloadListener. It creates a 20-thread pool and hands each path to the manager's
 * submitDelete with one shared DeleteTracker. That tracker counts down the remaining paths and
 * reports completion.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.DownloadListener;
import com.torletro.spark.bridge.PriorityThreadFactory;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DeleteFilesTask implements Runnable {
    final CloudManager manager;
    final DownloadListener callback;
    final Collection paths;

    DeleteFilesTask(CloudManager manager, DownloadListener callback, Collection paths) {
        this.manager = manager;
        this.callback = callback;
        this.paths = paths;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureAuthorized();
            ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(20, new PriorityThreadFactory("CLM-delete-thread-pool"));
            DeleteTracker deleteTracker = new DeleteTracker(this, newFixedThreadPool);
            // Both counts are set before any submission, so a delete that finishes at once already
            // sees the full total.
            deleteTracker.remainingCount.set(this.paths.size());
            deleteTracker.totalCount = this.paths.size();
            for (String path : (Collection<String>) this.paths) {
                this.manager.submitDelete(newFixedThreadPool, path, deleteTracker);
            }
            // An empty collection submits nothing, so it is answered here.
            if (this.paths.isEmpty()) {
                newFixedThreadPool.shutdown();
                if (this.callback != null) {
                    this.callback.onResult(null);
                }
            }
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "deleteFiles failed", e);
            this.callback.onError(null);
        }
    }
}
