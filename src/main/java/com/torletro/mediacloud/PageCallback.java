/*
 * Handles the first page of a change sync and sends out requests for the rest. From the first
 * page's total size it computes the page count at 100 changes per page and lets ChangesSyncState
 * process the page. If more pages are expected, it requests pages 2 onward on the shared pool,
 * each with the callback that handles later pages. A failed first request ends the sync through
 * finish.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.ItemList;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class PageCallback extends AsyncCallback {
    final SyncChangesTask task;
    final AtomicBoolean aborted;
    final AtomicInteger totalSize;
    final AtomicInteger totalPages;
    final ChangesSyncState state;
    final ExecutorService executor;
    final int fromRevision;
    final int toRevision;
    final AsyncCallback nextPageCallback;

    PageCallback(SyncChangesTask task, AtomicBoolean aborted, AtomicInteger totalSize, AtomicInteger totalPages, ChangesSyncState state, ExecutorService executor, int fromRevision, int toRevision, AsyncCallback nextPageCallback) {
        this.task = task;
        this.aborted = aborted;
        this.totalSize = totalSize;
        this.totalPages = totalPages;
        this.state = state;
        this.executor = executor;
        this.fromRevision = fromRevision;
        this.toRevision = toRevision;
        this.nextPageCallback = nextPageCallback;
    }

    @Override
    public final void handleError(Object obj) {
        Log.w(CloudManager.LOG_TAG, "syncChanges warning: Abort cause of getPartialChanges failed");
        this.state.finish();
    }

    @Override
    public final void handleResult(Object obj) {
        int page = 2;
        ItemList itemList = (ItemList) obj;
        if (!this.aborted.get()) {
            this.totalSize.set(itemList.getTotalSize());
            // Rounds up: a total of 250 gives two full pages plus one partial, so totalPages is 3;
            // a total of 0 gives 0, and the single returned page then counts as the last.
            this.totalPages.set(itemList.getTotalSize() / 100);
            if (itemList.getTotalSize() % 100 > 0) {
                this.totalPages.incrementAndGet();
            }
            if (!this.state.handlePage(itemList)) {
                while (page <= this.totalPages.get()) {
                    // Stops issuing requests as soon as the sync is aborted, leaving later pages
                    // unrequested.
                    if (!this.aborted.get()) {
                        this.task.manager.requestPartialChanges(this.executor, this.fromRevision, this.toRevision, page, this.nextPageCallback);
                        page++;
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
