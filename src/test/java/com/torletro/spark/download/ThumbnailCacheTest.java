/*
 * Checks that asking the cloud cache for the thumbnail of a server file downloads its exact bytes
 * into the precache folder, and that the oldest files there are deleted until the rest fit a size
 * bound. Setup starts the loopback cloud, binds the download service, and waits until the download
 * manager holds that service before any download is asked for. The test plants three large files
 * with staggered modification times, so which files survive shows the trimming order.
 */
package com.torletro.spark.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.cache.CloudCacheManager;
import com.torletro.callback.AsyncCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** A cloud thumbnail is fetched into the precache folder, which is kept to its size bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackCloud.Scanner.class)
public class ThumbnailCacheTest {
    /**
     * Unit for the planted files: 250 * MB is 262,144,000 bytes.
     */
    private static final long MB = 1024L * 1024L;

    private LoopbackCloud cloud;
    private DownloadService service;
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        cloud = LoopbackCloud.start();
        service = LoopbackCloud.bindable(DownloadService.class);
        manager = DownloadManager.getInstance();
        // waitFor idles the main looper, so the bind result posted there can reach the manager; a
        // bare loop would wait until it timed out.
        LoopbackCloud.waitFor(() -> manager.service != null, 10);
    }

    @After
    public void tearDown() {
        // Each release is guarded because setUp may have stopped partway.
        if (cloud != null) cloud.stop();
        if (manager != null) manager.release();
        if (service != null) service.onDestroy();
    }

    /** A big file that takes no disk space, last changed some days ago. */
    private static File oldFile(File folder, String name, long size, int daysAgo) throws Exception {
        File file = new File(folder, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing data, but length() still reports the full
            // 250 MB that the trimming counts.
            raf.setLength(size);
        }
        // 86400000 is one day in milliseconds; the long literal keeps daysAgo * day from
        // overflowing int.
        file.setLastModified(System.currentTimeMillis() - daysAgo * 86400000L);
        return file;
    }

    @Test
    public void fetchesACloudThumbnailAndTrimsTheOldestFiles() throws Exception {
        String thumbPath = "/PDVD/.thumb/Photo/Trip/holiday.jpg.jpg";
        byte[] thumb = new byte[3000];
        // The byte cast wraps i at 256, giving a repeating 0..255 pattern, so a truncated or
        // reordered copy fails the comparison.
        for (int i = 0; i < thumb.length; i++) thumb[i] = (byte) i;
        cloud.putFile(thumbPath, "Photo", thumb);
        File folder = new File(CloudCacheManager.getPrecacheFolder(LoopbackCloud.app()));
        // Three 250 MB files make 750 MB, over the 500 MB the test allows, so the 3-day-old file
        // must go first and trimming must stop once 500 MB remain.
        File oldest = oldFile(folder, "a.bin", 250 * MB, 3);
        File older = oldFile(folder, "b.bin", 250 * MB, 2);
        File old = oldFile(folder, "c.bin", 250 * MB, 1);
        final File cached = CloudCacheManager.getCacheThumbnailFile(LoopbackCloud.app(), thumbPath);

        CloudCacheManager cache = CloudCacheManager.get(LoopbackCloud.app());
        try {
            // The callback is empty; the test waits for the file itself to appear instead of an
            // answer.
            cache.getCacheFile("http-cld://" + thumbPath, DownloadType.THUMBNAIL, new AsyncCallback() {
            });
            LoopbackCloud.waitFor(() -> cached.exists(), 20);
        } finally {
            // Released in finally so the cache reference is dropped even when the wait times out.
            cache.release();
        }

        assertArrayEquals(thumb, Files.readAllBytes(cached.toPath()));
        assertFalse(oldest.exists());
        assertTrue(older.exists() && old.exists());
        long kept = 0;
        // Sums every regular file except the thumbnail; the two survivors give exactly 500 MB,
        // which the inclusive bound accepts.
        for (File f : folder.listFiles()) {
            if (f.isFile() && !f.equals(cached)) kept += f.length();
        }
        assertTrue(kept <= 500 * MB);
    }
}
