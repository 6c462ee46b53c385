/*
 * Confirms sign-in and reports success, or reports an error as a CloudException. When cached is
 * true and a user id above zero is already held, the authorization check is skipped. Otherwise
 * ensureAuthorized decides, and any exception it throws is the failure.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;

final class IsSignedInTask implements Runnable {
    final CloudManager manager;
    final boolean cached;
    final AsyncCallback callback;

    IsSignedInTask(CloudManager manager, boolean cached, AsyncCallback callback) {
        this.manager = manager;
        this.cached = cached;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            if (!this.cached || this.manager.userId <= 0) {
                this.manager.ensureAuthorized();
            }
            this.callback.onResult(null);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "isSignedIn failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
