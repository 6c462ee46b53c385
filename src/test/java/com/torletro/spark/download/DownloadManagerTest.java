/*
 * Drives DownloadManager and DownloadService against LoopbackCloud, a local server started for
 * each test that serves the files put into it. Every DownloadEvent the manager publishes to its
 * observers is recorded. setUp starts the cloud, binds the service and waits until the manager
 * holds it, so no test begins before that. Tests usually wait on a Client listener's latch and
 * then poll lastFinished(), because listener callbacks and observer events can arrive on other
 * threads in either order. The manager comes from getInstance(), so tearDown removes observers and
 * releases it along with stopping the cloud and destroying the service.
 */
package com.torletro.spark.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.torletro.callback.DownloadListener;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediagrid.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Cloud and server downloads through DownloadManager and DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackCloud.Scanner.class)
public class DownloadManagerTest {

    private LoopbackCloud cloud;
    private DownloadService service;
    private DownloadManager manager;
    /**
     * Observer updates arrive from download threads while the test thread reads. Iteration still
     * needs the list's lock, which lastFinished takes and which the progress loop avoids by
     * copying first.
     */
    private final List<DownloadEvent> events = Collections.synchronizedList(new ArrayList<DownloadEvent>());

    @Before
    public void setUp() throws Exception {
        cloud = LoopbackCloud.start();
        service = LoopbackCloud.bindable(DownloadService.class);
        manager = DownloadManager.getInstance();
        manager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object event) {
                events.add((DownloadEvent) event);
            }
        });
        // Waits up to 10 seconds for the service binding to reach the manager.
        LoopbackCloud.waitFor(() -> manager.service != null, 10);
    }

    @After
    public void tearDown() {
        // Each field is null-checked because setUp can fail partway through.
        if (cloud != null) cloud.stop();
        if (manager != null) {
            manager.deleteObservers();
            manager.release();
        }
        if (service != null) service.onDestroy();
    }

    private FileItem putCloudFile(String path, byte[] data) throws Exception {
        return cloud.putFile(path, "Music", data);
    }

    /**
     * Scans from the newest event back, returning the latest finished one, or null if none has
     * arrived yet; callers therefore poll it through waitFor.
     */
    private DownloadEvent lastFinished() {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).finished) return events.get(i);
            }
        }
        return null;
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes each buffer repeatable, and the tests use different sizes so
        // their files differ.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Records what a client listener hears. */
    static class Client extends DownloadListener {
        /**
         * Either onComplete or onFailure counts the latch down, so await returns on whichever ends
         * the download; failed tells which one happened.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        volatile Object result;
        volatile boolean failed;

        @Override
        public void onComplete(Object r) {
            result = r;
            ended.countDown();
        }

        @Override
        public void onFailure(Object error) {
            failed = true;
            ended.countDown();
        }
    }

    @Test
    public void downloadsACloudFileWithQueuedProgressAndFinishedEvents() throws Exception {
        // The data is 300 KiB; the test expects at least one unfinished event past 50% progress.
        byte[] data = random(300 * 1024);
        FileItem item = putCloudFile("/PDVD/Music/song.mp3", data);
        File target = new File(LoopbackCloud.app().getExternalFilesDir(null), "song.mp3");
        Client client = new Client();

        manager.downloadCloudFile(item, target, DownloadMode.MANUAL, null, client);

        LoopbackCloud.await(client.ended, 20);
        assertFalse(client.failed);
        assertEquals(target.getPath(), ((DownloadResult) client.result).path);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        LoopbackCloud.waitFor(() -> lastFinished() != null, 10);

        // The first event is the queueing one: MANUAL, not finished, 1 queued and 0 completed.
        DownloadEvent queued = events.get(0);
        assertEquals(DownloadMode.MANUAL, queued.type);
        assertFalse(queued.finished);
        assertEquals(1, queued.queuedCount);
        assertEquals(0, queued.completedCount);
        boolean progressed = false;
        // The copy is a snapshot; building it calls toArray on the synchronized list, which holds
        // its lock.
        for (DownloadEvent e : new ArrayList<DownloadEvent>(events)) {
            progressed |= !e.finished && e.progress > 0.5f;
        }
        assertTrue("no progress event", progressed);
        DownloadEvent finished = lastFinished();
        assertEquals(1, finished.queuedCount);
        assertEquals(1, finished.completedCount);
        assertEquals(0, finished.failedCount);
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        FileItem item = putCloudFile("/PDVD/Music/long.mp3", random(200 * 1024));
        File target = new File(LoopbackCloud.app().getExternalFilesDir(null), "long.mp3");
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The first onProgress blocks the download thread until the test has seen a finished
        // event, so the transfer is held mid-file while cancelTasks runs.
        Client client = new Client() {
            @Override
            public void onProgress(Object progress) {
                running.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };

        manager.downloadCloudFile(item, target, DownloadMode.MANUAL, null, client);
        LoopbackCloud.await(running, 20);
        // The cancel must produce a finished event while the transfer is still blocked; only then
        // is the download thread released.
        manager.cancelTasks(DownloadMode.MANUAL);
        LoopbackCloud.waitFor(() -> lastFinished() != null, 10);
        cancelled.countDown();

        LoopbackCloud.await(client.ended, 10);
        assertTrue(client.failed);
        assertFalse(target.exists());
        // The cancelled download leaves no target file, records an InterruptedException, and
        // leaves nothing queued.
        assertTrue(lastFinished().error instanceof InterruptedException);
        assertEquals(0, manager.getQueuedCount(DownloadMode.MANUAL));
    }

    @Test
    public void aFailingUrlGivesTheErrorEvent() throws Exception {
        File target = new File(LoopbackCloud.app().getExternalFilesDir(null), "missing.bin");
        Client client = new Client();

        // The path was never put into the cloud, so the request fails.
        manager.downloadFile("http://127.0.0.1:18090/file/no-such-download", target,
                DownloadType.UNKNOWN, DownloadMode.MANUAL, client);

        LoopbackCloud.await(client.ended, 20);
        assertTrue(client.failed);
        assertFalse(target.exists());
        LoopbackCloud.waitFor(() -> lastFinished() != null, 10);
        assertEquals(1, lastFinished().failedCount);
        assertEquals(0, lastFinished().completedCount);
        // A failed download reports 1 failed, 0 completed and progress back at 0.
        assertEquals(0f, lastFinished().progress, 0f);
    }

    /** Rule: a cloud download that fails while the network is up reaches its client. */
    @Test
    public void aCloudDownloadWithoutStorageGivesTheClientTheError() throws Exception {
        FileItem item = putCloudFile("/PDVD/Music/nowhere.mp3", random(1024));
        Client client = new Client();
        // External storage is unmounted after the file is put but before the download starts; the
        // target is in the internal files dir, yet the client must still hear the failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // The client's latch, not an event, is the signal awaited here.
        manager.downloadCloudFile(item, new File(LoopbackCloud.app().getFilesDir(), "nowhere.mp3"), DownloadMode.MANUAL, null, client);

        LoopbackCloud.await(client.ended, 20);
        assertTrue(client.failed);
    }

    @Test
    public void downloadsSeveralItemsAndCountsThemForTheSidePanel() throws Exception {
        Context app = LoopbackCloud.app();
        byte[] one = random(40 * 1024);
        byte[] two = random(50 * 1024);
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (byte[] data : new byte[][] {one, two}) {
            String path = "/PDVD/Music/track" + data.length + ".mp3";
            putCloudFile(path, data);
            MediaItem item = new MediaItem();
            item.caption = "track" + data.length;
            // a DLNA item: its address, whose name gives the extension
            item.filePath = DownloadUtils.requestDownloadUrl(app, path) + "?name=track.mp3";
            items.add(item);
        }
        // Pausing first lets the test see both items queued and none finished before any transfer
        // runs.
        manager.pauseDownloads(DownloadMode.MANUAL);

        manager.downloadItems(items, DownloadType.MUSIC, DownloadMode.MANUAL, null);

        LoopbackCloud.waitFor(() -> manager.getQueuedCount(DownloadMode.MANUAL) == 2, 10);
        assertEquals(0, manager.getFinishedCount(DownloadMode.MANUAL));
        // After resuming, one finished event must cover both items: 2 queued and 2 completed.
        manager.resumeDownloads(DownloadMode.MANUAL);
        LoopbackCloud.waitFor(() -> lastFinished() != null, 20);
        assertEquals(2, lastFinished().queuedCount);
        assertEquals(2, lastFinished().completedCount);
        // Both files land in the MUSIC storage dir as "track40960.mp3" and "track51200.mp3" and
        // must match their data byte for byte.
        File dir = DownloadUtils.getStorageDir(DownloadType.MUSIC);
        assertArrayEquals(one, Files.readAllBytes(new File(dir, "track" + one.length + ".mp3").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(dir, "track" + two.length + ".mp3").toPath()));
        assertNotNull(lastFinished());
    }

    /**
     * Counts files under dir recursively and skips names ending ".part", so only completed
     * downloads are counted; it returns 0 when dir cannot be listed.
     */
    private static int countFiles(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                n += f.isDirectory() ? countFiles(f) : (f.getName().endsWith(".part") ? 0 : 1);
            }
        }
        return n;
    }

    @Test
    public void cancelsTheCloudDownloadsOfAQueueByTheirTickets() throws Exception {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = 0; i < 3; i++) {
            String path = "/PDVD/Music/Album/c" + i + ".mp3";
            // Sizes of 100 KiB plus i give each of the three files its own content.
            putCloudFile(path, random(100 * 1024 + i));
            MediaItem item = new MediaItem();
            item.filePath = "http-cld://" + path;
            items.add(item);
        }

        manager.downloadCloudFiles(items, DownloadMode.MANUAL, null);
        // Cancellation follows queueing at once; after 3 seconds no completed file may exist
        // anywhere in the music dir.
        manager.cancelCloudTasks(DownloadMode.MANUAL);

        Thread.sleep(3000);
        assertEquals(0, countFiles(DownloadUtils.getStorageDir(DownloadType.MUSIC)));
    }
}
