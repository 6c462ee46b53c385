package com.torletro.spark.download;

/**
 * The kind of media a download carries; it picks the storage folder and the cache bucket.
 */
public enum DownloadType {
    /**
     * UNKNOWN is a task's type until setDownloadType is called.
     */
    UNKNOWN, IMAGE, MUSIC, VIDEO, THUMBNAIL
}
