package com.torletro.spark.download;

/**
 * Integer error code tied to its owning task; constructor is private.
 */
final class ErrorState {
    public int errorCode;

    final BaseDownloadTask owner;

    private ErrorState(BaseDownloadTask owner) {
        this.owner = owner;
    }
}
