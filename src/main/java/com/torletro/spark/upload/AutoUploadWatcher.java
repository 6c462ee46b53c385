/*
 * Watches the DCIM folder tree for new camera photos and videos and queues each one for upload
 * once per signed-in user. The start and stop methods set the two volatile flags for the two
 * kinds. watch() hands the camera root to scanDirectory, which registers a DirectoryWatcher per
 * folder under the instance's lock, uploads matching files newer than the stored last-scan times
 * and recurses into subfolders. uploadNewFile records the path in the history database before
 * handing it to UploadManager's AUTO queue on a single worker thread. stopAutoUpload only ends the
 * watching, while cancelAutoUpload and resumeAutoUpload act on the AUTO queue itself.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torletro.mediacloud.CloudManager;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Auto-upload: while the user has it on, watches the camera folders (DCIM and its subfolders) and
 * uploads each new photo or video once, in the AUTO queue of UploadManager. The history database
 * remembers what was uploaded for each user.
 */
public class AutoUploadWatcher {
    static final String TAG = AutoUploadWatcher.class.getSimpleName();
    /**
     * Both patterns ignore case and skip names that start with a dot: "IMG_1.JPG" and "clip.MOV"
     * match, while ".thumb.jpg" and "a.gif" do not.
     */
    static final Pattern photoPattern = Pattern.compile("(?i)^[^.].*\\.(jpe?g|png)$");
    static final Pattern videoPattern = Pattern.compile("(?i)^[^.].*\\.(mp4|3gp|3gpp|mov)$");
    /**
     * The single shared instance, created by the first call to getInstance.
     */
    private static AutoUploadWatcher instance = null;

    final Context context;
    /**
     * Volatile so that a scan running on another thread sees the latest start or stop.
     */
    volatile boolean autoUploadPhoto = false;
    volatile boolean autoUploadVideo = false;
    /**
     * Guarded by its own lock; stopAutoUpload cancels every timer in it and empties it.
     */
    final Map<String, Timer> pendingTimers = new HashMap<String, Timer>();
    /**
     * Keyed by folder path, so each folder is watched at most once; guarded by the instance's
     * lock.
     */
    final Map<String, DirectoryWatcher> watchers = new HashMap<String, DirectoryWatcher>();
    private HistoryDatabase history;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private AutoUploadWatcher(Context context) {
        // Keeps the application context, because this singleton outlives any activity that asks
        // for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized AutoUploadWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new AutoUploadWatcher(context);
        }
        return instance;
    }

    /** The watched root: the public camera folder. */
    File getCameraDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public final void startPhotoAutoUpload() {
        autoUploadPhoto = true;
        watch();
    }

    public final void stopPhotoAutoUpload() {
        autoUploadPhoto = false;
        // Watching ends only when neither kind is on; while video is still on, the watchers keep
        // running and photos are simply skipped.
        if (!autoUploadVideo) {
            stopAutoUpload();
        }
    }

    public final void startVideoAutoUpload() {
        autoUploadVideo = true;
        watch();
    }

    public final void stopVideoAutoUpload() {
        autoUploadVideo = false;
        if (!autoUploadPhoto) {
            stopAutoUpload();
        }
    }

    /** Starts watching for the kinds the signed-in user turned on in the cloud settings. */
    public final void startAutoUpload() {
        int userId = getUserId();
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        // Both flags are taken from this user's settings, so a kind that is off there stops being
        // uploaded even if it was started before.
        autoUploadPhoto = prefs.isAutoUploadPhotos(userId);
        autoUploadVideo = prefs.isAutoUploadVideos(userId);
        prefs.release();
        if (autoUploadPhoto || autoUploadVideo) {
            watch();
        } else {
            stopAutoUpload();
        }
    }

    /** Stops the watchers and the uploads not started yet. */
    public final synchronized void stopAutoUpload() {
        // Runs under the same lock that scanDirectory takes, so a scan cannot register a watcher
        // while this loop clears them.
        for (DirectoryWatcher watcher : watchers.values()) {
            watcher.stopWatching();
        }
        watchers.clear();
        synchronized (pendingTimers) {
            for (Timer timer : pendingTimers.values()) {
                timer.cancel();
            }
            pendingTimers.clear();
        }
    }

    public final void cancelAutoUpload() {
        UploadManager.getInstance(context).cancel(UploadMode.AUTO);
    }

    public final void resumeAutoUpload() {
        UploadManager.getInstance(context).start(UploadMode.AUTO);
    }

    private void watch() {
        File root = getCameraDir();
        // mkdirs makes sure the root exists, so it can be watched and listed even before any
        // picture is taken.
        root.mkdirs();
        scanDirectory(this, root.getPath());
    }

    /**
     * Watches the folder and its non-hidden subfolders and uploads the matching files changed
     * since the last scan.
     */
    static void scanDirectory(AutoUploadWatcher manager, String path) {
        File dir = new File(path);
        synchronized (manager) {
            // The check and the put share one lock, so two scans of the same folder start only one
            // watcher.
            if (!manager.watchers.containsKey(path)) {
                DirectoryWatcher watcher = new DirectoryWatcher(manager, path);
                watcher.startWatching();
                manager.watchers.put(path, watcher);
            }
        }
        CloudPreferences prefs = CloudPreferences.getInstance(manager.context);
        // Stored in seconds, with 0 when nothing has been saved, so on a first scan every matching
        // file counts as new.
        long photoDate = prefs.getAutoUploadLastScantime("AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE", 0L);
        long videoDate = prefs.getAutoUploadLastScantime("AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE", 0L);
        prefs.release();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                // lastModified is in milliseconds; dividing by 1000 matches the stored seconds, so
                // 5000900 ms becomes 5000 s. Only files strictly newer than the saved time pass.
                long modified = file.lastModified() / 1000L;
                String name = file.getName();
                // Each kind is checked against its own flag, its own pattern and its own saved
                // time.
                if ((manager.autoUploadPhoto && matchesPattern(name, photoPattern) && modified > photoDate)
                        || (manager.autoUploadVideo && matchesPattern(name, videoPattern) && modified > videoDate)) {
                    manager.uploadNewFile(file.getAbsolutePath());
                }
            }
        }
        // Each subfolder found is scanned the same way, which also gives it its own watcher.
        File[] subDirs = dir.listFiles(new DirectoryFilter(manager));
        if (subDirs != null) {
            for (File sub : subDirs) {
                scanDirectory(manager, sub.getPath());
            }
        }
    }

    static boolean matchesPattern(String name, Pattern pattern) {
        return name != null && pattern.matcher(name).matches();
    }

    /**
     * Only ever moves the saved time forward; a value smaller than the stored one is ignored.
     */
    static void saveLastScanDate(AutoUploadWatcher manager, String key, long seconds) {
        CloudPreferences prefs = CloudPreferences.getInstance(manager.context);
        if (seconds > prefs.getAutoUploadLastScantime(key, 0L)) {
            prefs.setAutoUploadLastScantime(key, seconds);
        }
        prefs.release();
    }

    /** Uploads the file in the AUTO queue unless this user's history already holds it. */
    final void uploadNewFile(final String path) {
        int userId = getUserId();
        synchronized (this) {
            if (history == null) {
                history = new HistoryDatabase(context);
            }
            // Entries are kept per user, so the same file is uploaded again for a different user.
            if (history.hasEntry(userId, path)) {
                Log.v(TAG, "Already uploaded: " + path);
                return;
            }
            // The entry is written before the upload starts, so a second call for the same path,
            // for example from a rescan, returns early even if the first upload has not run yet.
            history.addEntry(userId, path);
        }
        // off the caller's thread: waiting for the upload service's binding needs the main thread free
        worker.execute(new Runnable() {
            @Override
            public void run() {
                UploadManager.getInstance(context).uploadFile(new File(path), UploadMode.AUTO, null);
            }
        });
    }

    private int getUserId() {
        // The id is read and CloudManager released at once, on every call.
        CloudManager cm = CloudManager.getInstance(context);
        int userId = cm.getUserId();
        cm.release();
        return userId;
    }
}
