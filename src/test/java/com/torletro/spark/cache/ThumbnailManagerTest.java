/*
 * Exercises ThumbnailManager's static API against rows added by FakeMediaStore and the stub bitmap
 * that ShadowMediaStore returns for thumbnails. setUp reports external storage as mounted before
 * init, and tearDown releases the manager, so each test starts from a fresh init. Thumbnails are
 * written under per-kind folders and named by the media row id, and a second lookup finds them
 * without generating them again.
 */
package com.torletro.spark.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.spark.loader.FakeMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must come before init, which returns false while storage is unmounted, as the second
        // test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore.install();
        assertTrue(ThumbnailManager.init(context));
    }

    @After
    public void tearDown() {
        ThumbnailManager.release(context);
    }

    /** What MediaStore hands back for a thumbnail; the manager recycles it once written. */
    private static void nextDecodedFrame() {
        // Set before each getThumbnail that generates, so every write gets its own 4×4 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void generatesCachesReturnsAndDeletesThumbnails() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // The returned row id is the one the thumbnail file name starts with.
        long image = FakeMediaStore.addVisual(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "Beach", "beach.jpg", 7, "Camera", 1000L);
        long video = FakeMediaStore.addVisual(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "Party", "party.mp4", 8, "Movies", 2000L);
        String imagePath = new File(context.getFilesDir(), "media/beach.jpg").getPath();
        String videoPath = new File(context.getFilesDir(), "media/party.mp4").getPath();

        nextDecodedFrame();
        String imageThumb = ThumbnailManager.getThumbnail(resolver, image, imagePath, 3);
        nextDecodedFrame();
        String videoThumb = ThumbnailManager.getThumbnail(resolver, video, videoPath, 2);

        // Images and videos go to separate folders, and each name is the row id followed by "_".
        assertTrue(imageThumb, imageThumb.contains("/image_thumbnails/" + image + "_"));
        assertTrue(videoThumb, videoThumb.contains("/video_thumbnails/" + video + "_"));
        assertTrue(new File(imageThumb).length() > 0);
        assertTrue(new File(videoThumb).length() > 0);
        // Cached: looked up by path without generating again.
        assertEquals(imageThumb, ThumbnailManager.getThumbnailPath(image, imagePath, 3));
        // No stub is set again, so this call has to return the cached file rather than generate a
        // new one.
        assertEquals(videoThumb, ThumbnailManager.getThumbnail(resolver, video, videoPath, 2));

        ThumbnailManager.deleteThumbnail(resolver, image);
        // Deleting removes the file, and a later lookup by path gives null.
        assertFalse(new File(imageThumb).exists());
        assertNull(ThumbnailManager.getThumbnailPath(image, imagePath, 3));
    }

    @Test
    public void initRunsAgainOnceStorageIsMounted() throws Exception {
        // setUp already ran init, so it is released first to test init from scratch.
        ThumbnailManager.release(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // While unmounted init fails; once mounted it succeeds, so an earlier failure does not
        // block a later init.
        assertFalse(ThumbnailManager.init(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(ThumbnailManager.init(context));

        long image = FakeMediaStore.addVisual(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "Beach", "beach.jpg", 7, "Camera", 1000L);
        nextDecodedFrame();
        String thumb = ThumbnailManager.getThumbnail(context.getContentResolver(), image,
                new File(context.getFilesDir(), "media/beach.jpg").getPath(), 3);
        assertTrue(thumb, thumb.contains("/image_thumbnails/" + image + "_"));
    }
}
