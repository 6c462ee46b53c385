/*
 * Fetches one page of cloud changes between two revisions and hands it to the callback, blocking
 * on the service call. Failures are logged and sent to onError as a CloudException rather than
 * thrown, so exceptions reach the callback instead of the Future returned for this Callable.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.ItemList;

import java.util.concurrent.Callable;

final class PartialChangesTask implements Callable<Void> {
    final int fromRevision;
    final int toRevision;
    final int page;
    final AsyncCallback callback;
    final CloudManager manager;

    PartialChangesTask(CloudManager manager, int fromRevision, int toRevision, int page, AsyncCallback callback) {
        this.manager = manager;
        this.fromRevision = fromRevision;
        this.toRevision = toRevision;
        this.page = page;
        this.callback = callback;
    }

    private Void run() {
        try {
            ItemList changes = (ItemList) CloudClient.getInstance(this.manager.appContext).getChanges(this.fromRevision, this.toRevision, this.page).get();
            this.callback.onResult(changes);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getPartialChanges failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
        return null;
    }

    @Override
    public Void call() {
        return run();
    }
}
