/*
 * Exercises manual uploads through UploadManager and its bound UploadService against the loopback
 * cloud, and the auto-upload watcher on the camera folder. setUp signs in, clears the upload
 * manager and watcher singletons so each test gets new ones, binds the service, records every
 * UploadEvent the manager publishes, and waits until the manager holds the service. Tests poll the
 * recorded events for the last finished one of a mode, then check its counts and error, and
 * compare the MD5 the server reports for each file with the local file's.
 */
package com.torletro.spark.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.FileObserver;

import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.spark.download.LoopbackCloud;
import com.torletro.wonton.CloudPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/** Uploads through UploadManager / UploadService, and the auto-upload watcher. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private LoopbackCloud cloud;
    private UploadService service;
    private UploadManager uploads;
    /**
     * Iterating a synchronizedList must hold its lock, which lastFinished and count do while the
     * observer may still be adding.
     */
    private final List<UploadEvent> events = Collections.synchronizedList(new ArrayList<UploadEvent>());

    @Before
    public void setUp() throws Exception {
        cloud = LoopbackCloud.start();
        // LoopbackCloud.start clears only its own singletons, so these two are cleared here before
        // the first getInstance.
        LoopbackCloud.forget(UploadManager.class, "instance");
        LoopbackCloud.forget(AutoUploadWatcher.class, "instance");
        service = LoopbackCloud.bindable(UploadService.class);
        uploads = UploadManager.getInstance(LoopbackCloud.app());
        uploads.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object event) {
                events.add((UploadEvent) event);
            }
        });
        // Waits, running the main looper, until the bind has handed the service to the manager.
        LoopbackCloud.waitFor(() -> uploads.service != null, 10);
    }

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
        // getInstance creates a watcher if none exists, so this stop also runs when setUp failed
        // early.
        AutoUploadWatcher.getInstance(LoopbackCloud.app()).stopAutoUpload();
        if (uploads != null) uploads.deleteObservers();
        if (service != null) service.onDestroy();
    }

    /** A small real JPEG followed by filler up to the size. */
    private static File photo(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] filler = new byte[size];
        // Seeding with the size makes the filler the same on every run for a given size.
        new Random(size).nextBytes(filler);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64x48 JPEG comes first so the file opens as an image; the filler only pads it to
            // the wanted length.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(filler);
        }
        return file;
    }

    private static String md5(File file) throws Exception {
        // Reads the whole file into memory, about 16 MB for the big photo.
        byte[] digest = MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(file.toPath()));
        StringBuilder b = new StringBuilder();
        // Two lowercase hex digits per byte give the usual 32-character MD5 string.
        for (byte x : digest) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** The server's copy of an uploaded local file, as the cloud client reads it back. */
    private FileItem uploaded(File file) throws Exception {
        Context app = LoopbackCloud.app();
        // The server path is the Photo upload folder plus the key built from the local file; item
        // syncs until the client has it, trying up to six times.
        return cloud.item(CloudPaths.getUploadPath(MediaType.Photo) + CloudPaths.buildFileKey(app, file));
    }

    private UploadEvent lastFinished(UploadMode mode) {
        synchronized (events) {
            // Walks backward so the most recent finished event of the mode wins; null means none
            // has finished yet.
            for (int i = events.size() - 1; i >= 0; i--) {
                UploadEvent e = events.get(i);
                if (e.finished && e.mode == mode) return e;
            }
        }
        return null;
    }

    private int count(UploadMode mode) {
        int n = 0;
        synchronized (events) {
            for (UploadEvent e : events) if (e.mode == mode) n++;
        }
        return n;
    }

    @Test
    public void uploadsTwoFilesInPartsWithCountedEvents() throws Exception {
        File dir = LoopbackCloud.app().getExternalFilesDir("picked");
        // The bytes are filler; the JPEG adds a little more, so the size is slightly over 16 MB.
        File big = photo(dir, "big.jpg", 16 * 1024 * 1024); // two parts of the main file
        File small = photo(dir, "small.jpg", 20 * 1024);
        ArrayList<com.torletro.mediagrid.MediaItem> items = new ArrayList<com.torletro.mediagrid.MediaItem>();
        for (File f : new File[] {big, small}) {
            com.torletro.mediagrid.MediaItem item = new com.torletro.mediagrid.MediaItem();
            item.filePath = f.getPath();
            items.add(item);
        }

        uploads.uploadFiles(items, UploadMode.MANUAL, null);

        LoopbackCloud.waitFor(() -> lastFinished(UploadMode.MANUAL) != null, 30);
        UploadEvent done = lastFinished(UploadMode.MANUAL);
        assertEquals(null, done.error);
        // The final event's counts cover the whole batch of two files.
        assertEquals(2, done.queuedCount);
        assertEquals(2, done.completedCount);
        assertEquals(0, done.failedCount);
        assertEquals(md5(big), uploaded(big).getMd5());
        assertEquals(md5(small), uploaded(small).getMd5());
    }

    @Test
    public void cancelsTheUploadsOfAMode() throws Exception {
        File file = photo(LoopbackCloud.app().getExternalFilesDir("picked"), "later.jpg", 1024);
        // Stopping the mode first keeps the file queued, so the pending count of 1 is certain
        // before cancel.
        uploads.stop(UploadMode.MANUAL);
        uploads.uploadFile(file, UploadMode.MANUAL, null);
        assertEquals(1, uploads.getPendingCount(UploadMode.MANUAL));

        uploads.cancel(UploadMode.MANUAL);

        LoopbackCloud.waitFor(() -> lastFinished(UploadMode.MANUAL) != null, 10);
        // A canceled mode finishes with InterruptedException as its error.
        assertTrue(lastFinished(UploadMode.MANUAL).error instanceof InterruptedException);
        uploads.start(UploadMode.MANUAL);
        // After restarting, 1.5 seconds give any item wrongly left in the queue time to upload;
        // both counts at 0 show the cancel emptied it.
        Thread.sleep(1500);
        assertEquals(0, uploads.getCompletedCount(UploadMode.MANUAL));
        assertEquals(0, uploads.getPendingCount(UploadMode.MANUAL));
    }

    @Test
    public void autoUploadSendsANewPhotoOnceAndNothingWhenOff() throws Exception {
        Context app = LoopbackCloud.app();
        // Auto-upload settings are stored per user id, taken from the signed-in cloud account.
        int userId = cloud.cloud.getUserId();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        CloudPreferences prefs = CloudPreferences.getInstance(app);
        prefs.setAutoUploadPhotos(userId, true);
        prefs.setAutoUploadVideos(userId, true);
        AutoUploadWatcher auto = AutoUploadWatcher.getInstance(app);
        auto.startAutoUpload();
        // Watchers are keyed by folder path; a non-null entry shows the camera folder is watched
        // once auto-upload is on.
        DirectoryWatcher watcher = auto.watchers.get(camera.getPath());
        assertNotNull(watcher);

        File shot = photo(camera, "IMG_0001.jpg", 2048);
        // the system reports the written file (Robolectric's FileObserver has no CLOSE_WRITE)
        watcher.onEvent(FileObserver.CLOSE_WRITE, shot.getName());
        // The watcher event starts an AUTO upload; the test waits for its finished event.
        LoopbackCloud.waitFor(() -> lastFinished(UploadMode.AUTO) != null, 30);
        assertEquals(1, lastFinished(UploadMode.AUTO).completedCount);
        assertEquals(md5(shot), uploaded(shot).getMd5());

        // Snapshot of AUTO events before the repeat and the new photo, for the final comparison.
        int seen = count(UploadMode.AUTO);
        // Reporting the already uploaded file again must not send it a second time.
        watcher.onEvent(FileObserver.CLOSE_WRITE, shot.getName());
        prefs.setAutoUploadPhotos(userId, false);
        // Restarting rebuilds the watchers from the changed settings, so the watcher is looked up
        // again below.
        auto.startAutoUpload();
        watcher = auto.watchers.get(camera.getPath());
        File next = photo(camera, "IMG_0002.jpg", 2048);
        watcher.onEvent(FileObserver.CLOSE_WRITE, next.getName());
        // No event is polled for here; the fixed 4.5 seconds give either trigger time to produce
        // one.
        Thread.sleep(4500);
        prefs.release();
        // An unchanged count shows neither the repeated photo nor the new one, made with photo
        // upload off, produced any AUTO event.
        assertEquals(seen, count(UploadMode.AUTO));
    }
}
