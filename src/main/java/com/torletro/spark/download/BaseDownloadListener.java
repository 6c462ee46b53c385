package com.torletro.spark.download;

import android.util.Log;

import com.torletro.huf4android.NetworkUtils;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class BaseDownloadListener implements DownloadListener {
    final DownloadService service;

    BaseDownloadListener(DownloadService s) {
        service = s;
    }

    @Override
    public void onFailure(final BaseDownloadTask task, int errorCode, final String detailedMessage) {
        switch (errorCode) {
        case 103: // progress
            // Progress updates count only for tickets still registered in the service's queue map.
            ConcurrentHashMap map = service.mapFor(task.getQueue());
            if (map != null && map.containsKey(task.getTicket())) {
                DownloadType2 q = task.getQueue();
                DownloadStats stats = service.stateFor(q);
                if (stats != null) {
                    stats.updateSpeed(task.getProgressDelta());
                    DownloadService.notifyFinished(service, q);
                }
            }

            break;

        case 102: // download complete
            Log.d(DownloadService.TAG, "Download Complete: ticket=" + task.getTicket()
                + " file=" + task.getFilePath());
            // Counters and the next download are touched only if this call removed the request, so
            // duplicate or late callbacks for one ticket are counted once.
            if (service.removeRequest(task.getTicket(), task.getQueue()) != null) {
                DownloadType2 q = task.getQueue();
                DownloadStats stats = service.stateFor(q);
                if (stats != null) {
                    stats.incrementSuccess();
                }

                // start next download
                if (service.isActive(q)) {
                    DownloadService.startNext(service, q);
                } else { // notify queue finished event
                    DownloadService.notifyFinished(service, q);
                }
            }

            break;

        case -101: // download error
            Log.e(DownloadService.TAG, "onStatusUpdate: " + detailedMessage
                + " retries=" + task.getRetryCount() + " (" + task.getTicket() + ")");
            // With the network available, or with retries used up or the task aborted, the task is
            // finished as a failure; otherwise it is rescheduled.
            if (NetworkUtils.isNetworkAvailable(service.getApplicationContext()) || task.getRetryCount() >= 3
                || task.isAborted()) {
                // A thumbnail that failed with -101 again and has retries left is retried
                // immediately instead.
                if (task.getMediaType() == DownloadType.THUMBNAIL
                    && task.getRetryCount() < 3 && task.getLastStatus() == -101) {
                    DownloadService.retryTask(service, task);
                    break;
                }

                Log.d(DownloadService.TAG, "Download Error: ticket=" + task.getTicket()
                    + " file=" + task.getFilePath());
                if (service.removeRequest(task.getTicket(), task.getQueue()) != null) {
                    DownloadType2 q = task.getQueue();
                    DownloadStats stats = service.stateFor(q);
                    if (stats != null) {
                        stats.incrementFail();
                    }

                    // start next download
                    if (service.isActive(q)) {
                        DownloadService.startNext(service, q);
                    } else { // notify queue finished event
                        DownloadService.notifyFinished(service, q);
                    }
                }
            } else {
                // no network: retry the task after 5 seconds
                service.rescheduleTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        DownloadService.retryTask(service, task);
                    }
                }, 5000L);

                DownloadType2 q = task.getQueue();
                DownloadService.notifyFinished(service, q);
            }

            break;

        case -100: // download canceled
            Log.d(DownloadService.TAG, "Download Canceled: ticket=" + task.getTicket()
                + " file=" + task.getFilePath());
            if (service.removeRequest(task.getTicket(), task.getQueue()) != null) {
                DownloadType2 q = task.getQueue();
                DownloadStats stats = service.stateFor(q);
                if (stats != null) {
                    stats.incrementFail();
                }

                // start next download
                if (service.isActive(q)) {
                    DownloadService.startNext(service, q);
                } else { // notify queue finished event
                    DownloadService.notifyFinished(service, q);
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
