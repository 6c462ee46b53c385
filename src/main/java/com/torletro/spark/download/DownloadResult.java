package com.torletro.spark.download;

/**
 * The outcome of one finished download, handed to the client listener.
 */
public final class DownloadResult {
    /**
     * All fields are final, so a result does not change once built.
     */
    public final String src;
    public final String path;
    public final int statusCode;
    public final String status;
    public final long extra;

    public DownloadResult(String src, String path, int statusCode, String status, long extra) {
        this.src = src;
        this.path = path;
        this.statusCode = statusCode;
        this.status = status;
        this.extra = extra;
    }
}
