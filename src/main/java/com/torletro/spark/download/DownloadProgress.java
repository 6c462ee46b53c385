/*
 * Holds a task's total and downloaded byte counts, both starting at zero.
 */
package com.torletro.spark.download;

final class DownloadProgress {

    public long totalBytes = 0;
    public long downloadedBytes = 0;
    final BaseDownloadTask owner;

    DownloadProgress(BaseDownloadTask owner) {
        this.owner = owner;
    }
}
