/*
 * Reports an existing local file to the download tracker as if its download had succeeded, with
 * status 102, a skip message and the file's current length. DownloadPlaylistItemsTask schedules it
 * so that the tracker's pending count still drops for each skipped file.
 */
package com.torletro.mediacloud;

import com.torletro.mediacloud.model.FileItem;
import com.torletro.spark.download.DownloadResult;

import java.io.File;
import java.util.TimerTask;

final class SkipDownloadTimerTask extends TimerTask {
    final DownloadPlaylistItemsTask task;
    final DownloadTracker tracker;
    final FileItem item;
    final File file;

    SkipDownloadTimerTask(DownloadPlaylistItemsTask task, DownloadTracker tracker, FileItem item, File file) {
        this.task = task;
        this.tracker = tracker;
        this.item = item;
        this.file = file;
    }

    @Override
    public final void run() {
        this.tracker.onResult(new DownloadResult(this.item.getUrl(), this.file.getPath(), 102, "Skip download because file exists in local.", this.file.length()));
    }
}
