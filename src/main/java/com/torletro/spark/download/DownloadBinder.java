package com.torletro.spark.download;

import android.os.Binder;

/** @ingroup SPARK_DOWNLOAD
 * The binder through which clients reach the DownloadService.
 *
 */
public final class DownloadBinder extends Binder {
    @SuppressWarnings("unused")
    final DownloadService service;

    /**
     * Holds the service so that a bound client can reach it in the same process.
     */
    public DownloadBinder(DownloadService service) {
        this.service = service;
    }

    /** @ingroup SPARK_DOWNLOAD
     * Gets the download service.
     *
     * @return The DownloadService which is running in background.
     */
    final DownloadService getService() {
        return service;
    }
}
