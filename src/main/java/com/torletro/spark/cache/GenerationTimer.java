/*
 * A watchdog that runs on the manager's executor during a thumbnail generation. It sleeps for the
 * request's timeout. If the request is still Generating when it wakes, it sets status 1 on the
 * shared result, cancels the thumbnail and marks the request Timeout. takeCompletedThumbnail then
 * doubles the timeout and requeues the request.
 */
package com.torletro.spark.cache;

import android.content.ContentResolver;

import com.torletro.ads.LogHelper;

final class GenerationTimer implements Runnable {
    final ContentResolver resolver;
    final ThumbnailRequest request;
    final ThumbnailResult result;

    GenerationTimer(ThumbnailRequest request, ThumbnailResult result, ContentResolver resolver) {
        this.request = request;
        this.result = result;
        this.resolver = resolver;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("Thumbnail Generating Timer: " + request.name);
        try {
            Thread.sleep(request.timeoutMillis);
        } catch (InterruptedException e) {
            LogHelper.logMessage("d", ThumbnailManager.TAG, "Timer is interrupted");
            return;
        }

        try {
            // Requests that already reached Finished or Failed are left alone, so a generation
            // that beat the timer keeps its result.
            if (request.getState() == RequestState.Generating) {
                // Status 1: timeout
                result.status = 1;
                LogHelper.logMessage("e", ThumbnailManager.TAG, "Timeout: " + request.toString()
                        + " (" + request.timeoutMillis + " ms)");
                request.cancelThumbnail(resolver);
                request.setState(RequestState.Timeout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread.currentThread().setName("Thumbnail Generating Timer: idle");
    }
}
