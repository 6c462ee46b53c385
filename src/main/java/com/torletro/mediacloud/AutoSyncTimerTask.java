/*
 * Timer task that starts a change sync on the manager each time the timer fires, after a verbose
 * log line.
 */
package com.torletro.mediacloud;

import android.util.Log;

import java.util.TimerTask;

final class AutoSyncTimerTask extends TimerTask {
    final CloudManager manager;

    AutoSyncTimerTask(CloudManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Log.v(CloudManager.LOG_TAG, "syncChanges automatically");
        this.manager.syncChanges();
    }
}
