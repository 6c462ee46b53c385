/*
 * Keeps one queue's counts of total, succeeded and failed tasks, plus a speed held as a
 * per-healthy-task average, where healthy means total minus failed. Every method is synchronized
 * on the instance, so the counts and speed change together.
 */
package com.torletro.spark.download;

final class DownloadStats {
    private int totalCount;
    private int successCount;
    private int failCount;
    private float speed;
    final DownloadService service;

    DownloadStats(DownloadService s) {
        service = s;
        totalCount = 0;
        successCount = 0;
        failCount = 0;
        speed = 0.0F;
    }

    public final synchronized boolean isFinished() {
        // Also true when nothing was queued, since 0 >= 0.
        return (successCount + failCount) >= totalCount;
    }

    public final synchronized int getTotalCount() {
        return totalCount;
    }

    public final synchronized int incrementTotal() {
        float healthyCount = totalCount - failCount;
        // Rescales the average for one more healthy task: with 2 healthy and speed 3, speed
        // becomes 3 * 2 / 3 = 2.
        speed *= healthyCount / (healthyCount + 1);
        return ++totalCount;
    }

    public final synchronized int getSuccessCount() {
        return successCount;
    }

    public final synchronized int incrementSuccess() {
        return ++successCount;
    }

    public final synchronized int getFailCount() {
        return failCount;
    }

    public final synchronized int incrementFail() {
        float healthyCount = totalCount - failCount;
        // With exactly one healthy task none remains after this one fails, so speed drops to
        // zero.
        if (healthyCount == 1) {
            speed = 0.0F;
        } else {
            // Rescales for one fewer healthy task: with 3 healthy and speed 2, speed becomes 2 * 3
            // / 2 = 3.
            speed *= healthyCount / (healthyCount - 1);
        }
        return ++failCount;
    }

    public final synchronized float getSpeed() {
        return speed;
    }

    public final synchronized float updateSpeed(float s) {
        // Spreads the delta over healthy tasks: with total 4, failed 1 and s 6, speed rises by 2.
        speed = speed + s * (1.0F / (totalCount - failCount));
        return speed;
    }

    public final synchronized void decrementTotal() {
        if (totalCount > 0) {
            totalCount--;
        }
    }

    public final synchronized void reset() {
        totalCount = 0;
        successCount = 0;
        failCount = 0;
        speed = 0.0F;
    }
}
