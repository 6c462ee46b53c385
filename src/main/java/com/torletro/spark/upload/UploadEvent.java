package com.torletro.spark.upload;

/**
 * A snapshot of one upload queue's state, passed to observers of UploadManager.
 */
public final class UploadEvent {
    public UploadMode mode;
    public boolean finished;
    /**
     * Filled from the total of the queue's UploadProgress.
     */
    public int queuedCount;
    public int completedCount;
    public int failedCount;
    // progress, range from 0 to 1
    public float progress;
    // error, may be null
    public Exception error;

    /**
     * The manager that sent the event.
     */
    final UploadManager manager;

    UploadEvent(UploadManager manager, UploadMode mode, boolean finished, int queuedCount,
                int completedCount, int failedCount, float progress, Exception error) {
        this.manager = manager;
        this.mode = mode;
        this.finished = finished;
        this.queuedCount = queuedCount;
        this.completedCount = completedCount;
        this.failedCount = failedCount;
        this.progress = progress;
        this.error = error;
    }
}
