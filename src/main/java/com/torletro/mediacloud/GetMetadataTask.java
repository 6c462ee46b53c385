/*
 * Returns the local record for a path, calling waitForSync first when syncFirst is set. A path
 * with no record is reported as a PATH_NOT_EXISTED error that names the path. Any exception is
 * logged and turned into a CloudException. No sign-in check runs here.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.FileItem;

final class GetMetadataTask implements Runnable {
    final CloudManager manager;
    final boolean syncFirst;
    final String path;
    final AsyncCallback callback;

    GetMetadataTask(CloudManager manager, boolean syncFirst, String path, AsyncCallback callback) {
        this.manager = manager;
        this.syncFirst = syncFirst;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            if (this.syncFirst) {
                this.manager.waitForSync();
            }
            FileItem itemByPath = this.manager.getItemByPath(this.path);
            if (itemByPath == null) {
                this.callback.onError(new CloudException(ErrorCode.PATH_NOT_EXISTED, "Path [" + this.path + "] doesn't exist"));
            } else {
                this.callback.onResult(itemByPath);
            }
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getMetadata failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
