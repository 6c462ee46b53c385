/*
 * Returns a page of up to 15 folders under a path, each with a thumbnail and orientation filled
 * in. If a folder's own thumbnail record and that thumbnail's referenced source record both exist,
 * only the orientation is copied from the source. Otherwise it searches the folder's two newest
 * files. It adopts the first thumbnail that also has a source record and copies its path and
 * orientation.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.util.CloudPaths;

import java.util.Iterator;
import java.util.List;

final class GetFoldersTask implements Runnable {
    final CloudManager manager;
    final String path;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetFoldersTask(CloudManager manager, String path, int offset, AsyncCallback callback) {
        this.manager = manager;
        this.path = path;
        this.pageSize = 15;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            this.manager.ensureSignedIn();
            this.manager.waitForSync();
            ItemList folders = this.manager.database.getFolders(this.manager.userId, CloudPaths.toDirectoryPath(this.path), this.pageSize, this.offset);
            for (FileItem fileItem : (List<FileItem>) folders.getItems()) {
                FileItem thumbItem = this.manager.getItemByPath(fileItem.getTags().getThumbPath());
                if (thumbItem != null) {
                    FileItem sourceItem = this.manager.getItemByPath(thumbItem.getTags().getRefPath());
                    if (sourceItem != null) {
                        // The continue skips the fallback search, so an existing folder thumbnail
                        // is kept.
                        fileItem.getTags().setOrientation(Integer.valueOf(sourceItem.getTags().getOrientation()));
                        continue;
                    }
                }
                // Only two files are checked, so a folder whose two newest files lack usable
                // thumbnails keeps its original thumbnail path and orientation.
                Iterator it = this.manager.queryFiles(fileItem.getPath(), SortOrder.DESC, 2, 0).getItems().iterator();
                while (it.hasNext()) {
                    FileItem childThumb = this.manager.getItemByPath(((FileItem) it.next()).getTags().getThumbPath());
                    if (childThumb != null) {
                        FileItem childSource = this.manager.getItemByPath(childThumb.getTags().getRefPath());
                        if (childSource != null) {
                            fileItem.getTags().setThumbPath(childThumb.getPath());
                            fileItem.getTags().setOrientation(Integer.valueOf(childSource.getTags().getOrientation()));
                            break;
                        }
                    }
                }
            }
            this.callback.onResult(folders);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getFolders failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
