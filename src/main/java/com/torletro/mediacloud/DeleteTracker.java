/*
 * Collects the results of the parallel deletes started by DeleteFilesTask. Each result or error
 * lowers the remaining count and reports progress as the number finished. The last one reports an
 * error if any delete failed, otherwise success, and then shuts the pool down.
 */
package com.torletro.mediacloud;

import com.torletro.callback.AsyncCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

final class DeleteTracker extends AsyncCallback {
    final DeleteFilesTask task;
    final ExecutorService executor;
    AtomicInteger remainingCount = new AtomicInteger(0);
    private AtomicInteger failedCount = new AtomicInteger(0);
    int totalCount = 0;

    DeleteTracker(DeleteFilesTask task, ExecutorService executor) {
        this.task = task;
        this.executor = executor;
    }

    @Override
    public final void handleError(Object obj) {
        this.failedCount.incrementAndGet();
        finishOne();
    }

    @Override
    public final void handleResult(Object obj) {
        finishOne();
    }

    private void finishOne() {
        int decrementAndGet = this.remainingCount.decrementAndGet();
        if (this.task.callback != null) {
            // With totalCount 5, the second completion leaves 3 remaining and reports progress 2.
            this.task.callback.onProgress(this.totalCount - decrementAndGet);
            if (decrementAndGet == 0) {
                if (this.failedCount.get() > 0) {
                    this.task.callback.onError(null);
                } else {
                    this.task.callback.onResult(null);
                }
                this.executor.shutdownNow();
            }
        }
    }
}
