/*
 * Returns a page of date groups for a directory, each given a thumbnail from its newest files.
 * After the sign-in check and waitForSync, it reads up to 15 dates from the given offset. For each
 * date it queries the three newest files in descending order and takes the first whose thumbnail
 * record exists. That thumbnail path and the file's orientation are copied onto the date entry.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.util.CloudPaths;

import java.util.Iterator;
import java.util.List;

final class GetDatesTask implements Runnable {
    final CloudManager manager;
    final String path;
    final int pageSize;
    final int offset;
    final AsyncCallback callback;

    GetDatesTask(CloudManager manager, String path, int offset, AsyncCallback callback) {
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
            String toDirectoryPath = CloudPaths.toDirectoryPath(this.path);
            MetadataList dates = this.manager.database.getGroupDates(this.manager.userId, toDirectoryPath, this.pageSize, this.offset);
            for (MediaTags mediaTags : (List<MediaTags>) dates.getItems()) {
                // Only three files are checked, so a date whose three newest files all lack
                // thumbnail records keeps its thumbnail unset.
                Iterator it = this.manager.queryFilesForDate(toDirectoryPath, mediaTags.getTitle(), SortOrder.DESC, 3, 0).getItems().iterator();
                while (it.hasNext()) {
                    FileItem fileItem = (FileItem) it.next();
                    FileItem thumbItem = this.manager.getItemByPath(fileItem.getTags().getThumbPath());
                    if (thumbItem != null) {
                        mediaTags.setThumbPath(thumbItem.getPath());
                        mediaTags.setOrientation(Integer.valueOf(fileItem.getTags().getOrientation()));
                        break;
                    }
                }
            }
            this.callback.onResult(dates);
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "getDates failed: " + e.getMessage());
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
