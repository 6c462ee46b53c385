/*
 * Finishes a multipart upload on the cloud service and stores the resulting file record locally.
 * After the authorization check it blocks on completeUpload with the upload id and part count. It
 * then marks the returned item as an UPDATE action, saves it for the current user and reports
 * true. Any failure reaches the callback as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.FileItem;

final class CompleteUploadTask implements Runnable {
    final CloudManager manager;
    final String uploadId;
    final int partCount;
    final AsyncCallback callback;

    CompleteUploadTask(CloudManager manager, String uploadId, int partCount, AsyncCallback callback) {
        this.manager = manager;
        this.uploadId = uploadId;
        this.partCount = partCount;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureAuthorized();
            FileItem fileItem = (FileItem) CloudClient.getInstance(this.manager.appContext).completeUpload(this.uploadId, this.partCount).get();
            fileItem.setAction(ActionType.UPDATE);
            this.manager.database.saveItem(this.manager.userId, fileItem);
            this.callback.onResult(Boolean.valueOf(true));
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "completeUpload failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
