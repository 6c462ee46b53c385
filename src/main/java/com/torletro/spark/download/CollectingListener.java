package com.torletro.spark.download;

import android.util.Log;

import com.torletro.huf4android.NetworkMediaBridge;

import java.util.ArrayList;

/**
 * Forwards download results to every collected client listener; onError adds further listeners
 * instead of reporting an error.
 */
final class CollectingListener extends BaseDownloadListener {
    ArrayList listeners = new ArrayList();

    CollectingListener(DownloadService s, com.torletro.callback.DownloadListener l) {
        super(s);
        // A null listener is stored as well and skipped at dispatch time.
        listeners.add(l);
    }

    @Override
    public final void onError(final com.torletro.callback.DownloadListener l) {
        if (listeners == null) {
            listeners = new ArrayList();
        }

        listeners.add(l);
    }

    @Override
    public final void onFailure(final BaseDownloadTask task, final int errorCode, final String detailedMessage) {
        // Queue bookkeeping in the base class runs before any client is notified.
        super.onFailure(task, errorCode, detailedMessage);
        switch (errorCode) {
        case -101: // download error
            // A download error is reported as a failure when the base class ends the task: with
            // the network available, or once the task is aborted or has used 3 retries; until
            // then it is retried.
            if (!NetworkMediaBridge.isNetworkAvailable(service.getApplicationContext()) && !task.isAborted() && (task.getRetryCount() < 3)) {
                break; // not reported while the task may still be retried
            }
            // fall through
        case -100: // download canceled
            for (int i = 0; i < listeners.size(); i++) {
                com.torletro.callback.DownloadListener l = (com.torletro.callback.DownloadListener)listeners.get(i);
                if (l != null) {
                    l.notifyError(null);
                }
            }

            break;

        case 102: // download complete
            // Media scanning and the completion callbacks run on the service executor, off the
            // caller's thread.
            service.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    DownloadType c = task.getMediaType();
                    switch (c) {
                    case IMAGE:
                    case MUSIC:
                    case VIDEO:
                        // make the scanner catch up to date if necessary
                        DownloadUtils.scanMediaFile(service.getApplicationContext(), task.getFilePath());
                        break;

                    default:
                        Log.w(DownloadService.TAG, "Need DownloadTaskHelper scan media file for type = " + c + " ?");
                        break;
                    }

                    for (int i = 0; i < listeners.size(); i++) {
                        com.torletro.callback.DownloadListener l = (com.torletro.callback.DownloadListener)listeners.get(i);
                        if (l != null) {
                            l.notifyComplete(new DownloadResult(task.getSource(), task.getFilePath(), errorCode, detailedMessage, task.getExtra()));
                        }
                    }
                }
            });

            break;

        case 103: // progress
            for (int i = 0; i < listeners.size(); i++) {
                com.torletro.callback.DownloadListener l = (com.torletro.callback.DownloadListener)listeners.get(i);
                if (l != null) {
                    l.onProgress(task.getProgress());
                }
            }

            break;
        }
    }
}
