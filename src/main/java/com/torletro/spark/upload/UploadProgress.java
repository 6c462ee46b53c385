/*
 * Keeps per-queue counts of total, succeeded and failed tasks, plus a running average speed, for
 * UploadService; every member is synchronized on the instance. The average runs over the n = total
 * − failed tasks that have not failed.
 */
package com.torletro.spark.upload;

final class UploadProgress {
    final UploadService service;
    private int total;
    private int succeeded;
    private int failed;
    private float averageSpeed;

    /**
     * An empty tracker, 0+0 == 0, counts as complete.
     */
    public final synchronized boolean isComplete() { return succeeded+failed == total; }

    public final synchronized int getTotal() { return total; }
    public final synchronized int beginTask() {
        float percentage = ((float)total-(float)failed);
        // The average is rescaled for the new n: with n=2 and an average of 10, it becomes 10·2/3
        // ≈ 6.67 for n=3.
        averageSpeed = (percentage/(1f+percentage)) * averageSpeed;
        return ++total;
    }

    public final synchronized int getSucceeded() { return succeeded; }
    public final synchronized int markSucceeded() { return ++succeeded; }
    public final synchronized int getFailed() { return failed; }
    public final synchronized int markFailed() {
        float percentage = ((float)total-(float)failed);
        // With n=3 and an average of 6, it becomes 6·3/2 = 9 over n=2. When n ≤ 1, it is reset to
        // 0.
        averageSpeed = percentage > 1f ? (percentage/(percentage-1f)) * averageSpeed : 0f;
        return ++failed;
    }

    public final synchronized float getAverageSpeed() { return averageSpeed; }
    public final synchronized float updateSpeed(float speed) { // input: speed of each file
        averageSpeed += (1f/((float)total-(float)failed)) * speed;
        return averageSpeed;
    }

    public final synchronized void reset() {
        this.total = 0;
        this.succeeded = 0;
        this.failed = 0;
        this.averageSpeed = 0f;
    }

    UploadProgress(final UploadService service) {
        this.service = service;
        this.total = 0;
        this.succeeded = 0;
        this.failed = 0;
        this.averageSpeed = 0f;
    }
}
