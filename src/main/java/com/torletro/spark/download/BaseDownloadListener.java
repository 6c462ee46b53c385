/*
 * Turns each status code reported for a download task into bookkeeping on the shared
 * DownloadService. Progress adjusts the queue's speed. Completion, cancellation and a final error
 * remove the task's request and count a success or failure in the queue's DownloadStats. The queue
 * then either schedules a finish check while still active or reports that it finished. Errors
 * raised while the network is down are retried later instead of counted.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.huf4android.NetworkMediaBridge;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class BaseDownloadListener implements DownloadListener {
    /**
     * Service that holds the per-queue request maps, stats, retry timer and notifications that
     * every branch below goes through.
     */
    final DownloadService service;

    BaseDownloadListener(DownloadService s) {
        service = s;
    }

    @Override
    public void onFailure(final BaseDownloadTask task, int errorCode, final String detailedMessage) {
        switch (errorCode) {
        case 103: // progress
            // Progress counts only while the ticket is still in its queue's map, so a report
            // arriving after the request was removed leaves the speed alone.
            ConcurrentHashMap map = service.mapFor(task.getQueue());
            if (map != null && map.containsKey(task.getTicket())) {
                DownloadMode q = task.getQueue();
                DownloadStats stats = service.stateFor(q);
                if (stats != null) {
                    stats.updateSpeed(task.getProgressDelta());
                    service.notifyFinished(q, null);
                }
            }

            break;

        case 102: // download complete
            Log.d(DownloadService.TAG, "Download Complete: ticket=" + task.getTicket()
                + " file=" + task.getFilePath());
            // removeRequest gives non-null only for a request still held, so a task's outcome is
            // counted once even if its status is reported again.
            if (service.removeRequest(task.getTicket(), task.getQueue()) != null) {
                DownloadMode q = task.getQueue();
                DownloadStats stats = service.stateFor(q);
                if (stats != null) {
                    stats.incrementSuccess();
                }

                // start next download
                if (service.isActive(q)) {
                    service.scheduleFinishCheck(q);
                } else { // notify queue finished event
                    service.notifyFinished(q, null);
                }
            }

            break;

        case -101: // download error
            Log.e(DownloadService.TAG, "onStatusUpdate: " + detailedMessage
                + " retries=" + task.getRetryCount() + " (" + task.getTicket() + ")");
            // The task is ended here when the network is up, when it was aborted, or when it has 3
            // or more retries; otherwise it is retried later.
            if (NetworkMediaBridge.isNetworkAvailable(service.getApplicationContext()) || task.getRetryCount() >= 3
                || task.isAborted()) {
                // A thumbnail under 3 retries whose previous status was also an error is retried
                // at once instead of being counted as failed.
                if (task.getMediaType() == DownloadType.THUMBNAIL
                    && task.getRetryCount() < 3 && task.getLastStatus() == -101) {
                    service.retry(task);
                    break;
                }

                Log.d(DownloadService.TAG, "Download Error: ticket=" + task.getTicket()
                    + " file=" + task.getFilePath());
                if (service.removeRequest(task.getTicket(), task.getQueue()) != null) {
                    DownloadMode q = task.getQueue();
                    DownloadStats stats = service.stateFor(q);
                    if (stats != null) {
                        stats.incrementFail();
                    }

                    // start next download
                    if (service.isActive(q)) {
                        service.scheduleFinishCheck(q);
                    } else { // notify queue finished event
                        service.notifyFinished(q, null);
                    }
                }
            } else {
                // no network: retry the task after 5 seconds
                service.rescheduleTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        service.retry(task);
                    }
                }, 5000L);

                // The request stays in place for the timed retry, so the stats are untouched and
                // the queue is only notified.
                DownloadMode q = task.getQueue();
                service.notifyFinished(q, null);
            }

            break;

        case -100: // download canceled
            Log.d(DownloadService.TAG, "Download Canceled: ticket=" + task.getTicket()
                + " file=" + task.getFilePath());
            // A cancel counts as a failure in the stats, the same as a final error.
            if (service.removeRequest(task.getTicket(), task.getQueue()) != null) {
                DownloadMode q = task.getQueue();
                DownloadStats stats = service.stateFor(q);
                if (stats != null) {
                    stats.incrementFail();
                }

                // start next download
                if (service.isActive(q)) {
                    service.scheduleFinishCheck(q);
                } else { // notify queue finished event
                    service.notifyFinished(q, null);
                }
            }

            break;

        default:
            break;
        }
    }

    @Override
    public void onError(com.torletro.callback.DownloadListener l) {
        // Do nothing
    }
}
