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

/**
 * Runs a full change sync: it fetches pages from the local revision up to the latest one, then
 * blocks until they are done.
 */
final class SyncChangesTask implements Callable<Void> {
    final CloudManager manager;
    final AsyncCallback callback;

    SyncChangesTask(CloudManager cloudManager) {
        this.manager = cloudManager;
        // The callback is always null here, so every callback branch below does nothing.
        this.callback = null;
    }

    private Void run() {
        try {
            // Auto-sync is stopped while this sync runs and is scheduled again in the finally
            // block.
            this.manager.stopAutoSync();
            this.manager.postEvent(new SyncStartedEvent(this.manager, this.manager.userId));
            SyncStatus syncStatus = this.manager.fetchSyncStatus();
            // With no sync status there is nothing to do; the flag is cleared and auto-sync is
            // rescheduled.
            if (syncStatus == null) {
                if (this.callback != null) {
                    this.callback.onResult(null);
                }
                return null;
            }
            int latestRevision = syncStatus.getLatestRevision();
            int purgeTo = syncStatus.getPurgeTo();
            int cloudRevision = this.manager.revisionStore.getCloudRevision(this.manager.userInfo.getUserId());
            AtomicBoolean atomicBoolean = new AtomicBoolean(true);
            AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
            AtomicInteger atomicInteger = new AtomicInteger(0);
            AtomicInteger atomicInteger2 = new AtomicInteger(0);
            AtomicInteger atomicInteger3 = new AtomicInteger(0);
            ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(6, new PriorityThreadFactory("CLM-changes-thread-pool"));
            Thread currentThread = Thread.currentThread();
            // This flag stays true while the thread should keep waiting; ChangesSyncState clears
            // it under this thread's monitor.
            AtomicBoolean atomicBoolean3 = new AtomicBoolean(true);
            AtomicBoolean atomicBoolean4 = new AtomicBoolean(false);
            ChangesSyncState changesSyncState = new ChangesSyncState(this, atomicBoolean4, cloudRevision, latestRevision, atomicBoolean2, atomicInteger3, atomicBoolean, purgeTo, atomicInteger, atomicInteger2, currentThread, atomicBoolean3);
            AsyncCallback partialChangesCallback = new PartialChangesCallback(this, changesSyncState);
            // The temp_changes staging table is recreated before the first request, so pages add
            // to an empty table.
            this.manager.database.createTempChangesTable();
            this.manager.requestPartialChanges(newFixedThreadPool, cloudRevision, syncStatus.getLatestRevision(), 1, new PageCallback(this, atomicBoolean4, atomicInteger, atomicInteger2, changesSyncState, newFixedThreadPool, cloudRevision, latestRevision, partialChangesCallback));
            synchronized (currentThread) {
                try {
                    // The loop guards against spurious wakeups and waits until success or failure
                    // clears the flag.
                    while (atomicBoolean3.get()) {
                        currentThread.wait();
                    }
                } catch (InterruptedException e) {
                    // Marking the sync as aborted makes callbacks still in flight ignore their
                    // pages.
                    atomicBoolean4.set(true);
                    throw e;
                } finally {
                    // The staging table is dropped and the pool shut down whether the wait ends
                    // normally or by interrupt.
                    this.manager.database.dropTempChangesTable();
                    newFixedThreadPool.shutdownNow();
                }
            }
            Log.i(CloudManager.LOG_TAG, "syncChanges complete");
        } catch (Exception e2) {
            Log.e(CloudManager.LOG_TAG, "syncChanges failed", e2);
            if (this.callback != null) {
                this.callback.onError(null);
            }
        } finally {
            // Runs on every path, so a failed sync never leaves the syncing flag set or auto-sync
            // turned off.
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
