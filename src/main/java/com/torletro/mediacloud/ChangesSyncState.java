/*
 * Holds the shared state of one change sync and decides, page by page, whether the sync can be
 * committed. Each page callback passes its ItemList to handlePage, which compares the page's
 * revision figures with those captured at the start and stages the items in the temp changes
 * table. On the last page it commits them, records the new revision and posts the completion
 * event. A mismatch or a failed request goes through finish instead, which posts a failure event
 * once. Both endings clear the waiting flag and notify the thread blocked in SyncChangesTask.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.mediacloud.event.SyncCompletedEvent;
import com.torletro.mediacloud.event.SyncFailedEvent;
import com.torletro.mediacloud.model.ItemList;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class ChangesSyncState {
    final SyncChangesTask task;
    final AtomicBoolean aborted;
    final int cloudRevision;
    final int latestRevision;
    final AtomicBoolean finished;
    final AtomicInteger returnedPages;
    /**
     * Starts true and is cleared once any page disagrees with the revision figures; nothing sets
     * it back, so every later page in the same sync is discarded.
     */
    final AtomicBoolean revisionValid;
    final int purgeTo;
    final AtomicInteger totalSize;
    final AtomicInteger totalPages;
    final Thread waitingThread;
    /**
     * Guards the wait loop in SyncChangesTask; it is cleared under the waitingThread monitor
     * before notify, so the waiter cannot miss the wake-up between checking the flag and calling
     * wait.
     */
    final AtomicBoolean waiting;

    ChangesSyncState(SyncChangesTask task, AtomicBoolean aborted, int cloudRevision, int latestRevision, AtomicBoolean finished, AtomicInteger returnedPages, AtomicBoolean revisionValid, int purgeTo, AtomicInteger totalSize, AtomicInteger totalPages, Thread waitingThread, AtomicBoolean waiting) {
        this.task = task;
        this.aborted = aborted;
        this.cloudRevision = cloudRevision;
        this.latestRevision = latestRevision;
        this.finished = finished;
        this.returnedPages = returnedPages;
        this.revisionValid = revisionValid;
        this.purgeTo = purgeTo;
        this.totalSize = totalSize;
        this.totalPages = totalPages;
        this.waitingThread = waitingThread;
        this.waiting = waiting;
    }

    // Returns false while more pages are still expected
    final boolean handlePage(ItemList itemList) {
        boolean done = true;
        // Pages that arrive after an abort or after finish are ignored and report done, so
        // PageCallback requests no more pages.
        if (!(this.aborted.get() || this.finished.get())) {
            int returned = this.returnedPages.incrementAndGet();
            Log.v(CloudManager.LOG_TAG, "syncChanges returnedPages: " + returned);
            // A page is stale if the latest revision moved, if the purge point changed and now
            // lies beyond the local revision, or if the total change count differs; with
            // cloudRevision 40, a purgeTo that changes from 30 to 50 marks the page stale, while
            // one that changes from 30 to 35 does not.
            if (this.revisionValid.get() && (this.latestRevision != itemList.getLatestRevision() || (this.purgeTo != itemList.getPurgeTo() && this.cloudRevision < itemList.getPurgeTo()) || this.totalSize.get() != itemList.getTotalSize())) {
                Log.w(CloudManager.LOG_TAG, "syncChanges warning: revision is out of date");
                this.revisionValid.set(false);
            }
            if (!this.revisionValid.get()) {
                finish();
            } else {
                this.task.manager.database.insertTempChanges(this.task.manager.userInfo.getUserId(), itemList.getItems());
                // With totalPages 3, the first two pages counted here return false and the third
                // commits; returnedPages counts arrivals, so it does not matter which page number
                // comes last.
                if (returned < this.totalPages.get()) {
                    done = false;
                } else {
                    Log.v(CloudManager.LOG_TAG, "syncChanges data consistent");
                    if (!this.aborted.get()) {
                        this.task.manager.deleteCacheFiles();
                        Log.v(CloudManager.LOG_TAG, "syncChanges cache files deleted");
                        // Staged changes are committed before latestRevision is stored as the new
                        // cloud revision, so on this path the stored revision only advances after
                        // the data is in place.
                        this.task.manager.database.commitTempChanges(this.task.manager.userInfo.getUserId(), this.cloudRevision);
                        this.task.manager.revisionStore.setCloudRevision(this.task.manager.userInfo.getUserId(), this.latestRevision);
                        this.task.manager.postEvent(new SyncCompletedEvent(this.task.manager, this.task.manager.userId));
                        this.task.manager.notifySyncCompleted();
                    }
                    if (this.task.callback != null) {
                        this.task.callback.onResult(null);
                    }
                    synchronized (this.waitingThread) {
                        this.waiting.set(false);
                        this.waitingThread.notify();
                    }
                }
            }
        }
        return done;
    }

    /**
     * getAndSet lets the body run once per sync, so several failing pages produce a single
     * SyncFailedEvent and a single onError.
     */
    final void finish() {
        if (!this.finished.getAndSet(true)) {
            this.task.manager.postEvent(new SyncFailedEvent(this.task.manager, this.task.manager.userId));
            if (this.task.callback != null) {
                this.task.callback.onError(null);
            }
            synchronized (this.waitingThread) {
                this.waiting.set(false);
                this.waitingThread.notify();
            }
        }
    }
}
