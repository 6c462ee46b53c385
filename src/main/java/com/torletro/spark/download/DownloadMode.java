/*
 * Download modes; THUMBNAIL lets FileDownloader finish early when the file exists.
 */
package com.torletro.spark.download;

public enum DownloadMode {
    MANUAL, AUTO, THUMBNAIL
}
