package com.torletro.mediacloud;

import android.util.Log;

// InitDatabaseTask initializes CloudDatabase and checks user authorization
final class InitDatabaseTask implements Runnable {
    /**
     * Set once by the constructor and read on every run.
     */
    final CloudManager manager;

    InitDatabaseTask(CloudManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            // Without an application context no database is built, so manager.database stays as it
            // was and later tasks that use it fail after their wait.
            if (this.manager.appContext != null) {
                manager.database = new CloudDatabase(this.manager.appContext);
                // The signed-in user id is stored, and IsSignedInTask treats a value of zero or
                // below as not signed in.
                manager.userId = this.manager.database.getSignInUserId();
                manager.databaseReady.countDown();
                this.manager.ensureAuthorized();
            }
        } catch (Exception e) {
            // Failures are only logged, with no callback, so the caller never learns that setup
            // failed.
            Log.w(CloudManager.LOG_TAG, "initAPI failed: " + e.getMessage());
        }
    }
}
