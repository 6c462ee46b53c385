/*
 * Signs the user out and clears local state. It stops the sync timer and any running sync, clears
 * local data and the session, and signs the cloud client out. It then posts a SignOutEvent, resets
 * the user id to -1 and reports success before stopping auto sync.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.event.SignOutEvent;

final class SignOutTask implements Runnable {
    final CloudManager manager;
    final AsyncCallback callback;

    SignOutTask(CloudManager manager, AsyncCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.cancelSyncTimer();
            if (this.manager.syncTask != null) {
                // Interrupting the running sync aborts its wait and its remaining page requests,
                // before the local data is cleared.
                this.manager.syncTask.cancel(true);
            }
            this.manager.clearLocalData();
            this.manager.database.clearSession();
            CloudClient.getInstance(this.manager.appContext).signOut();
            // The event is posted before userId is reset, so it still carries the id of the user
            // being signed out.
            this.manager.postEvent(new SignOutEvent(this.manager, this.manager.userId));
            this.manager.userId = -1;
            if (this.callback != null) {
                this.callback.onResult(null);
            }
            this.manager.stopAutoSync();
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "signOut failed: " + e.getMessage());
            if (this.callback != null) {
                this.callback.onError(null);
            }
        }
    }
}
