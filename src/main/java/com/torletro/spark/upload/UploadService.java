/*
 * Keeps two upload queues, MANUAL and AUTO, inside a bound service and reports their state to
 * UploadManager. upload() registers a FileUploadTask under its file path and runs it on the
 * queue's one-thread pool. The running task calls back reportProgress, reportComplete or
 * reportError, which update the queue's UploadProgress and call notifyStatus. Each report ignores
 * a path missing from the tasks map, which is how late callbacks from cancelled or finished files
 * are dropped. Retries are scheduled on one shared Timer, and onDestroy cancels both queues before
 * shutting the pools down.
 */
package com.torletro.spark.upload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.wonton.PausableThreadPoolExecutor;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that runs FileUploadTasks in a MANUAL and an AUTO queue. Each queue keeps its
 * tasks by file path, an UploadProgress, a pausable pool that starts the files one at a time and a
 * pool for their parts. Every change is reported through UploadManager.notifyStatus.
 */
public class UploadService extends Service {
    static final String TAG = UploadService.class.getSimpleName();
    /**
     * A failing file is run again up to 3 times, so it gets at most four runs before it counts as
     * failed.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Wait in milliseconds before a retried task is put back in its pool.
     */
    private static final long RETRY_DELAY = 2000L;

    private final IBinder binder = new UploadBinder(this);
    private final Map<String, FileUploadTask> manualTasks = new ConcurrentHashMap<String, FileUploadTask>();
    private final Map<String, FileUploadTask> autoTasks = new ConcurrentHashMap<String, FileUploadTask>();
    /**
     * Keyed by the task object, not by the path, so a new task for the same path starts with no
     * retries.
     */
    private final Map<FileUploadTask, Integer> retries = new ConcurrentHashMap<FileUploadTask, Integer>();
    private final UploadProgress manualProgress = new UploadProgress(this);
    private final UploadProgress autoProgress = new UploadProgress(this);
    /**
     * One thread per queue, so the files of a queue run one after another; start() and stop()
     * resume and pause this pool.
     */
    private final PausableThreadPoolExecutor manualPool = PausableThreadPoolExecutor.create(1);
    private final PausableThreadPoolExecutor autoPool = PausableThreadPoolExecutor.create(1);
    /**
     * Ten threads per queue for the parts, returned by getExecutor.
     */
    private final ExecutorService manualParts = Executors.newFixedThreadPool(10);
    private final ExecutorService autoParts = Executors.newFixedThreadPool(10);
    private final Timer retryTimer = new Timer("UploadService retry");

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The queues are cancelled first, so observers get their finished report before the pools
        // stop.
        cancel(UploadMode.MANUAL);
        cancel(UploadMode.AUTO);
        manualPool.shutdownNow();
        autoPool.shutdownNow();
        manualParts.shutdownNow();
        autoParts.shutdownNow();
        retryTimer.cancel();
        super.onDestroy();
    }

    private Map<String, FileUploadTask> tasksFor(UploadMode mode) {
        return mode == UploadMode.AUTO ? autoTasks : manualTasks;
    }

    private UploadProgress progressFor(UploadMode mode) {
        return mode == UploadMode.AUTO ? autoProgress : manualProgress;
    }

    private PausableThreadPoolExecutor poolFor(UploadMode mode) {
        return mode == UploadMode.AUTO ? autoPool : manualPool;
    }

    /** The pool the parts of the files of this queue run on. */
    final ExecutorService getExecutor(UploadMode mode) {
        return mode == UploadMode.AUTO ? autoParts : manualParts;
    }

    /** Queues a file; a file already queued in this mode is not queued again. */
    public final void upload(File file, UploadMode mode, AsyncCallback callback) {
        Map<String, FileUploadTask> tasks = tasksFor(mode);
        // The task is built before the check so that its filePath is the key used, both for the
        // duplicate check and in the map.
        FileUploadTask task = new FileUploadTask(getApplicationContext(), file, mode, this, callback);
        synchronized (tasks) {
            if (tasks.containsKey(task.filePath)) {
                Log.w(TAG, "Upload duplicate file: " + task.filePath);
                return;
            }
            tasks.put(task.filePath, task);
        }
        // Counted and reported before it is queued, so observers see the new total before any
        // progress arrives.
        progressFor(mode).beginTask();
        notifyStatus(mode, null);
        poolFor(mode).execute(task);
    }

    public final void start(UploadMode mode) {
        // Resumes a queue paused by stop(); files already queued stay in it.
        poolFor(mode).resume();
    }

    public final void stop(UploadMode mode) {
        poolFor(mode).pause();
    }

    /** Cancels every file of the queue and reports the queue finished with an InterruptedException. */
    public final void cancel(UploadMode mode) {
        Map<String, FileUploadTask> tasks = tasksFor(mode);
        synchronized (tasks) {
            for (FileUploadTask task : tasks.values()) {
                // Each task is cancelled under the map's lock and its retry count dropped; once
                // the map is cleared, a scheduled retry finds the path gone and does nothing.
                task.cancel();
                retries.remove(task);
            }
            tasks.clear();
        }
        UploadProgress progress = progressFor(mode);
        // Reported as finished, with an InterruptedException as the error and the counts taken
        // before the reset.
        UploadManager.getInstance(this).notifyStatus(mode, true, progress.getTotal(),
                progress.getSucceeded(), progress.getFailed(), progress.getAverageSpeed(),
                new InterruptedException());
        progress.reset();
    }

    public final int getPendingCount(UploadMode mode) {
        return progressFor(mode).getTotal();
    }

    public final int getCompletedCount(UploadMode mode) {
        return progressFor(mode).getSucceeded();
    }

    public final float getProgress(UploadMode mode) {
        // Returns the queue's average speed value, the same number observers receive as progress.
        return progressFor(mode).getAverageSpeed();
    }

    /* Reports of the running FileUploadTasks. */

    final void reportProgress(String path, UploadMode mode, float delta) {
        // Progress from a task that is no longer in the map, because it was cancelled or has
        // finished, is dropped.
        if (tasksFor(mode).containsKey(path)) {
            progressFor(mode).updateSpeed(delta);
            notifyStatus(mode, null);
        }
    }

    final void reportComplete(String path, UploadMode mode) {
        // remove returns null when the file was already cancelled or reported, so the callback and
        // the count happen only once.
        FileUploadTask task = tasksFor(mode).remove(path);
        if (task == null) {
            return;
        }
        retries.remove(task);
        Log.d(TAG, "Upload complete: " + path);
        progressFor(mode).markSucceeded();
        if (task.getCallback() != null) {
            task.getCallback().onResult(path);
        }
        notifyStatus(mode, null);
    }

    /** Runs a retriable failure again after a delay (at most 3 times); else counts the file failed. */
    final void reportError(String path, final UploadMode mode, Exception e) {
        final FileUploadTask task = tasksFor(mode).get(path);
        if (task == null) {
            return;
        }
        Integer tried = retries.get(task);
        int count = tried == null ? 0 : tried;
        // A task whose canExecute() is false fails at once; otherwise a count of 0, 1 or 2
        // schedules a retry, and at 3 the file falls through to failure.
        if (task.canExecute() && count < MAX_RETRIES) {
            Log.i(TAG, "Retry upload of " + path + " after " + e);
            retries.put(task, count + 1);
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only a task still mapped to its path is run again, so a cancelled or
                    // replaced task is not revived.
                    if (tasksFor(mode).get(task.filePath) == task) {
                        task.reset();
                        poolFor(mode).execute(task);
                    }
                }
            }, RETRY_DELAY);
            return;
        }
        // Another report may have removed the path meanwhile; only the call that removes it counts
        // the failure.
        if (tasksFor(mode).remove(path) == null) {
            return;
        }
        retries.remove(task);
        task.cancel();
        Log.w(TAG, "Upload failed: " + path, e);
        progressFor(mode).markFailed();
        if (task.getCallback() != null) {
            task.getCallback().onError(e);
        }
        notifyStatus(mode, e);
    }

    /** Tells UploadManager's observers; a queue whose files all ended is reported finished and reset. */
    private void notifyStatus(UploadMode mode, Exception e) {
        // The check, the report and the reset of a complete queue are done under the progress
        // lock, so no other notifyStatus call runs between them.
        UploadProgress progress = progressFor(mode);
        boolean complete;
        synchronized (progress) {
            complete = progress.isComplete();
            UploadManager.getInstance(this).notifyStatus(mode, complete, progress.getTotal(),
                    progress.getSucceeded(), progress.getFailed(), progress.getAverageSpeed(), e);
            if (complete) {
                progress.reset();
            }
        }
    }
}
