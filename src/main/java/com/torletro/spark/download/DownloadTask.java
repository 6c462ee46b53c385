/*
 * Runnable download job exposing its state, URL, mode, listener and stop.
 */
package com.torletro.spark.download;

public interface DownloadTask extends Runnable {

    boolean isCompleted();

    boolean isCanceled();

    String getUrl();

    DownloadMode getType();

    DownloadListener getListener();

    void stop();
}
