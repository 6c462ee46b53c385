/*
 * Deletes one cloud file and then its thumbnail, keeping the local database in step. For each of
 * the two items it looks up the local record and asks the cloud service to delete that path.
 * Unless the service failed for a reason other than a missing path, it applies a DELETE action,
 * removes the local row and dispatches the action. The thumbnail is found through the main item's
 * thumb path, so the main item is handled first, and success is reported only after both
 * deletions.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.FileItem;

import java.util.concurrent.ExecutionException;

final class DeleteFileTask implements Runnable {
    final CloudManager manager;
    final String path;
    final AsyncCallback callback;

    DeleteFileTask(CloudManager manager, String path, AsyncCallback callback) {
        this.manager = manager;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            FileItem itemByPath = this.manager.getItemByPath(this.path);
            if (itemByPath == null) {
                this.callback.onError(new CloudException(ErrorCode.PATH_NOT_EXISTED, "Local path doesn't exist"));
                return;
            }
            // The local record is dropped unless the cloud deletion failed for a reason other than a missing path
            FileItem deletedItem = itemByPath;
            try {
                CloudClient.getInstance(this.manager.appContext).delete(itemByPath.getPath()).get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // A PATH_NOT_EXISTED cause falls through: the file is already gone in the cloud,
                // so the local record can still be dropped.
                if (!(cause instanceof CloudException) || ((CloudException) cause).errorCode != ErrorCode.PATH_NOT_EXISTED) {
                    this.callback.onError(CloudException.fromException(e));
                    // Clearing the item before returning is what keeps the finally block from
                    // touching the local record after a real failure.
                    deletedItem = null;
                    return;
                }
            } finally {
                // Runs after a successful delete and also after a missing-path failure that the
                // catch let through.
                if (deletedItem != null) {
                    deletedItem.setAction(ActionType.DELETE);
                    this.manager.applyItemAction(deletedItem);
                    this.manager.database.removeItem(this.manager.userInfo.getUserId(), deletedItem.getPath());
                    CloudManager.dispatchAction();
                }
            }
            // A missing thumbnail record is reported as PATH_NOT_EXISTED after the main file's
            // deletion has already been applied locally.
            FileItem itemByPath2 = this.manager.getItemByPath(itemByPath.getTags().getThumbPath());
            if (itemByPath2 == null) {
                this.callback.onError(new CloudException(ErrorCode.PATH_NOT_EXISTED, "Local path doesn't exist"));
                return;
            }
            FileItem deletedThumb = itemByPath2;
            try {
                CloudClient.getInstance(this.manager.appContext).delete(itemByPath2.getPath()).get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (!(cause instanceof CloudException) || ((CloudException) cause).errorCode != ErrorCode.PATH_NOT_EXISTED) {
                    this.callback.onError(CloudException.fromException(e));
                    deletedThumb = null;
                    return;
                }
            } finally {
                if (deletedThumb != null) {
                    deletedThumb.setAction(ActionType.DELETE);
                    this.manager.applyItemAction(deletedThumb);
                    this.manager.database.removeItem(this.manager.userInfo.getUserId(), deletedThumb.getPath());
                    CloudManager.dispatchAction();
                }
            }
            this.callback.onResult(null);
        } catch (Exception e5) {
            Log.e(CloudManager.LOG_TAG, "deleteFile failed: " + this.path, e5);
            this.callback.onError(CloudException.fromException(e5));
        }
    }
}
