/*
 * Watches one directory and turns each closed photo or video file into a delayed upload, sending
 * new subdirectories whose names do not start with a dot to the watcher's directory scan. A file
 * counts only if the watcher's photo or video switch is on and its name matches that kind's
 * pattern. The watcher's pendingTimers map, keyed by absolute path, is shared across events: while
 * a path has a pending timer, further events for it are ignored. After three seconds the timer
 * stores the file's modification time in seconds as the last scan date for its kind, asks the
 * watcher to upload the file, and drops the map entry.
 */
package com.torletro.spark.upload;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A FileObserver which watches a directory and schedules uploads of new photo and video files.
 */
final class DirectoryWatcher extends FileObserver {
    final AutoUploadWatcher manager;
    private String watchPath;

    public DirectoryWatcher(AutoUploadWatcher manager, String path) {
        super(path, CLOSE_WRITE);
        this.manager = manager;
        watchPath = path;
    }

    @Override public final void onEvent(int event, String path) {
        // The event is a bit mask, so each close flag is tested separately and either one counts
        // as closed.
        boolean closed = ((event & CLOSE_NOWRITE) == CLOSE_NOWRITE) || ((event & CLOSE_WRITE) == CLOSE_WRITE);
        if (closed && (!TextUtils.isEmpty(path))) {
            // The event path is relative to the watched directory, so it is resolved against
            // watchPath.
            final File file = new File(watchPath, path);
            if (!file.exists())
                return;
            final String subFilePath = file.getAbsolutePath();

            if (file.isDirectory()) {
                // Directories whose names start with a dot are ignored; other new directories are
                // handed to the scan routine instead of being uploaded.
                if (!path.startsWith("."))
                    AutoUploadWatcher.scanDirectory(manager, subFilePath);
                return;
            }

            Log.v(AutoUploadWatcher.TAG, "Observe new file: " + subFilePath);

            // Each flag needs both the watcher's switch for that kind and a name match, so turning
            // a switch off stops scheduling even for matching names.
            final boolean matchesPhotoName =
                    manager.autoUploadPhoto &&
                    AutoUploadWatcher.matchesPattern(path, AutoUploadWatcher.photoPattern);
            final boolean matchesVideoName =
                    manager.autoUploadVideo &&
                    AutoUploadWatcher.matchesPattern(path, AutoUploadWatcher.videoPattern);

            // avoid duplicated uploading actions from multiple onEvents
            if (matchesPhotoName || matchesVideoName) {
                // upload after a delay, once per file
                synchronized (manager.pendingTimers) {
                    // A map entry means a timer for this path is already pending, so repeated
                    // close events within the delay schedule nothing more.
                    if (manager.pendingTimers.get(subFilePath) == null) {
                        Timer uploadTimer = new Timer();
                        uploadTimer.schedule(new TimerTask() {

                            @Override public final void run() {
                                // Milliseconds are divided down to seconds, for example 123456 ms
                                // becomes 123.
                                final long lastModifiedTime = file.lastModified() / 1000L;
                                // When a name matches both patterns, only the photo scan date is
                                // updated.
                                if (matchesPhotoName)
                                    AutoUploadWatcher.saveLastScanDate(manager, "AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE", lastModifiedTime);
                                else if (matchesVideoName)
                                    AutoUploadWatcher.saveLastScanDate(manager, "AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE", lastModifiedTime);

                                Log.v(AutoUploadWatcher.TAG, "Upload new file: " + subFilePath);
                                manager.uploadNewFile(subFilePath);
                                // Removing the entry after the upload call lets a later event for
                                // the same path schedule a new upload.
                                manager.pendingTimers.remove(subFilePath);
                            }

                        }, 3000L);
                        // Each scheduled file gets its own Timer, stored under its absolute path.
                        manager.pendingTimers.put(subFilePath, uploadTimer);
                    }
                }
            }
        }
    }
}
