package com.torletro.spark.download;

/**
 * A snapshot of one queue's state, passed to observers of DownloadManager.
 */
public final class DownloadEvent {
    // Download queue type
    public DownloadMode type;

    // Whether the queue has finished
    public boolean finished;

    // Total number of queued files
    public int queuedCount;

    // Number of completed files
    public int completedCount;

    // Number of completed but failed files
    public int failedCount;

    //progress, range from 0 to 1
    public float progress;

    //error
    public Exception error;

    @SuppressWarnings("unused")
    final DownloadManager manager;

    /**
     * The error may be null when the event carries no failure.
     */
    DownloadEvent(DownloadManager manager,
                  DownloadMode type,
                  boolean finished,
                  int queuedCount,
                  int completedCount,
                  int failedCount,
                  float progress,
                  Exception e) {
        this.manager = manager;
        this.type = type;
        this.finished = finished;
        this.queuedCount = queuedCount;
        this.completedCount = completedCount;
        this.failedCount = failedCount;
        this.progress = progress;
        this.error = e;
    }
}
