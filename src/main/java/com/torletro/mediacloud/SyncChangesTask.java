/*
 * Runs one full change sync for the current user. It stops auto sync, posts a start event and
 * fetches the sync status. With a status, it builds the shared ChangesSyncState, recreates the
 * staging table and requests the first page, whose callback requests the rest. The calling thread
 * then waits on its own monitor until ChangesSyncState clears the waiting flag, after which the
 * staging table is dropped and the page pool shut down. Every exit clears the syncing flag and
 * schedules auto sync again.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.event.SyncStartedEvent;
import com.torletro.mediacloud.model.SyncStatus;
import com.torletro.spark.bridge.PriorityThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class SyncChangesTask implements Callable<Void> {
    final CloudManager manager;
    final AsyncCallback callback;

    SyncChangesTask(CloudManager manager) {
        this.manager = manager;
        this.callback = null;
    }

    private Void run() {
        try {
            this.manager.stopAutoSync();
            this.manager.postEvent(new SyncStartedEvent(this.manager, this.manager.userId));
            SyncStatus syncStatus = this.manager.fetchSyncStatus();
            // With no sync status the sync ends quietly, but the outer finally block still clears
            // the syncing flag and reschedules.
            if (syncStatus == null) {
                if (this.callback != null) {
                    this.callback.onResult(null);
                }
                return null;
            }
            int latestRevision = syncStatus.getLatestRevision();
            int purgeTo = syncStatus.getPurgeTo();
            int cloudRevision = this.manager.revisionStore.getCloudRevision(this.manager.userInfo.getUserId());
            AtomicBoolean revisionValid = new AtomicBoolean(true);
            AtomicBoolean finished = new AtomicBoolean(false);
            AtomicInteger totalSize = new AtomicInteger(0);
            AtomicInteger totalPages = new AtomicInteger(0);
            AtomicInteger returnedPages = new AtomicInteger(0);
            // Six threads run the page requests, so up to six pages can be fetched at once.
            ExecutorService pool = Executors.newFixedThreadPool(6, new PriorityThreadFactory("CLM-changes-thread-pool"));
            // The thread running this task is the monitor both sides synchronize on, which lets
            // ChangesSyncState wake it with notify.
            Thread waitingThread = Thread.currentThread();
            AtomicBoolean waiting = new AtomicBoolean(true);
            AtomicBoolean aborted = new AtomicBoolean(false);
            ChangesSyncState state = new ChangesSyncState(this, aborted, cloudRevision, latestRevision, finished, returnedPages, revisionValid, purgeTo, totalSize, totalPages, waitingThread, waiting);
            AsyncCallback partialChangesCallback = new PartialChangesCallback(this, state);
            // The temp_changes staging table is recreated before the first request, so pages add
            // to an empty table.
            this.manager.database.createTempChangesTable();
            // Changes are requested from cloudRevision up to the status's latest revision,
            // starting at page 1.
            this.manager.requestPartialChanges(pool, cloudRevision, syncStatus.getLatestRevision(), 1, new PageCallback(this, aborted, totalSize, totalPages, state, pool, cloudRevision, latestRevision, partialChangesCallback));
            synchronized (waitingThread) {
                try {
                    while (waiting.get()) {
                        waitingThread.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt, such as from cancel(true), marks the sync aborted so page
                    // callbacks stop their work, then is rethrown so the outer catch logs the
                    // failure.
                    aborted.set(true);
                    throw e;
                } finally {
                    // The staging table is dropped and the pool shut down whether the wait ends
                    // normally or by interrupt.
                    this.manager.database.dropTempChangesTable();
                    pool.shutdownNow();
                }
            }
            Log.i(CloudManager.LOG_TAG, "syncChanges complete");
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "syncChanges failed", e);
            if (this.callback != null) {
                this.callback.onError(null);
            }
        } finally {
            // Runs on every exit from the try, including the early return, so the next automatic
            // sync is scheduled after this one.
            this.manager.clearSyncingFlag();
            this.manager.scheduleAutoSync();
        }
        return null;
    }

    @Override
    public Void call() {
        return run();
    }
}
