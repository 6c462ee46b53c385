/*
 * Downloads each media item listed in a playlist to its local file and reports the collected paths
 * through a DownloadTracker. Listed paths with no local record are skipped. Each found item adds
 * its local path to a shared list and adds one to the pending count. In auto mode a file already
 * on disk is not downloaded but reported as done by a timer after 500 ms; otherwise the download
 * manager fetches it in AUTO or MANUAL mode. The tracker fires the callback once the pending count
 * returns to zero.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

final class DownloadPlaylistItemsTask implements Runnable {
    final boolean autoDownload;
    final CloudManager cloudManager;
    final FileItem playlist;
    final AsyncCallback callback;

    DownloadPlaylistItemsTask(CloudManager cloudManager, AsyncCallback callback, FileItem playlist, boolean autoDownload) {
        this.cloudManager = cloudManager;
        this.callback = callback;
        this.playlist = playlist;
        this.autoDownload = autoDownload;
    }

    @Override
    public final void run() {
        try {
            DownloadManager instance = DownloadManager.getInstance();
            List localPaths = new ArrayList();
            DownloadTracker downloadTracker = new DownloadTracker(this, instance, localPaths);
            String[] mediaList = this.playlist.getTags().getMediaList();
            if (mediaList != null && mediaList.length > 0) {
                // The result array has one slot per listed path: with 3 listed paths and the
                // second missing, localPaths holds 2 entries, results fill slots 0 and 1, and slot
                // 2 stays null.
                downloadTracker.paths = new String[mediaList.length];
                for (String mediaPath : mediaList) {
                    FileItem mediaItem = this.cloudManager.getItemByPath(mediaPath);
                    if (mediaItem != null) {
                        // The local file location depends on both the item and the record of its
                        // parent directory.
                        File localMediaFile = CloudPaths.getLocalMediaFile(mediaItem, this.cloudManager.getItemByPath(CloudPaths.getParentDirectory(mediaItem.getPath())));
                        localPaths.add(localMediaFile.getPath());
                        downloadTracker.pendingCount.incrementAndGet();
                        if (this.autoDownload && localMediaFile.exists()) {
                            new Timer("CloudManager downloadMediaItemsInPlaylist").schedule(new SkipDownloadTimerTask(this, downloadTracker, mediaItem, localMediaFile), 500L);
                        } else {
                            DownloadMode downloadMode = DownloadMode.MANUAL;
                            if (this.autoDownload) {
                                downloadMode = DownloadMode.AUTO;
                            }
                            Log.v(CloudManager.LOG_TAG, "Download playlist item, path: " + localMediaFile.getPath());
                            instance.downloadCloudFile(mediaItem, localMediaFile, downloadMode, null, downloadTracker);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CloudManager.LOG_TAG, "downloadMediaItemsInPlaylist failed", e);
            this.callback.onError(CloudException.fromException(e));
        }
    }
}
