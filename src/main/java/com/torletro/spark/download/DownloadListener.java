/*
 * Callback contract a download task uses to report errors and failures.
 */
package com.torletro.spark.download;

public interface DownloadListener {
    void onError(com.torletro.callback.DownloadListener l);
    void onFailure(BaseDownloadTask task, int reasonID, String reasonStr);
}
