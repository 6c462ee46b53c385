package com.torletro.spark.upload;

import android.os.Binder;

/**
 * Binder for UploadService allows other components to access the service via a connection
 */
public final class UploadBinder extends Binder {
    /**
     * The service this binder hands to bound clients.
     */
    final UploadService service;

    public UploadBinder(final UploadService service) {
        this.service = service;
    }

    /**
     * The caller gets the service object itself.
     */
    public final UploadService getService() {
        return service;
    }
}
