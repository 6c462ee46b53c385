package com.torletro.mediacloud;

import android.content.Context;

import com.torletro.mediacloud.model.FileItem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Blocking metadata look-up of one cloud path, for callers on worker threads.
 */
public final class CloudSessionStore {
    private CloudSessionStore() {
    }

    /**
     * Waits for the item of the path; with syncFirst a running sync ends first. Throws the
     * CloudException of the look-up, e.g. PATH_NOT_EXISTED.
     */
    public static FileItem get(Context context, String path, boolean syncFirst) throws CloudException {
        CloudManager manager = CloudManager.getInstance(context);
        Thread thread = Thread.currentThread();
        // busy starts true and is cleared when the look-up ends. A callback that finishes before
        // the wait leaves the loop below with nothing to wait for.
        AtomicBoolean busy = new AtomicBoolean(true);
        AtomicReference result = new AtomicReference();
        AtomicReference error = new AtomicReference();
        // WaitCallback releases the manager and wakes this thread.
        manager.executor.execute(new GetMetadataTask(manager, syncFirst, path,
                new WaitCallback(manager, thread, busy, result, error)));
        try {
            synchronized (thread) {
                // The loop guards against spurious wake-ups; only busy turning false ends the
                // wait.
                while (busy.get())
                    thread.wait();
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait is reported as INTERRUPTED.
            throw CloudException.fromException(e);
        }
        // An error takes precedence over any result.
        if (error.get() != null)
            throw (CloudException) error.get();
        return (FileItem) result.get();
    }
}
