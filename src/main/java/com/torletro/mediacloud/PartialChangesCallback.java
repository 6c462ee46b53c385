/*
 * Passes each page after the first to ChangesSyncState.handlePage and ends the sync through finish
 * when a page request fails. The return value of handlePage is ignored because PageCallback has
 * already requested every page.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.ItemList;

final class PartialChangesCallback extends AsyncCallback {
    final SyncChangesTask task;
    final ChangesSyncState state;

    PartialChangesCallback(SyncChangesTask task, ChangesSyncState state) {
        this.task = task;
        this.state = state;
    }

    @Override
    public final void handleError(Object obj) {
        Log.w(CloudManager.LOG_TAG, "syncChanges warning: Abort cause of getPartialChanges failed");
        this.state.finish();
    }

    @Override
    public final void handleResult(Object obj) {
        ItemList itemList = (ItemList) obj;
        this.state.handlePage(itemList);
    }
}
