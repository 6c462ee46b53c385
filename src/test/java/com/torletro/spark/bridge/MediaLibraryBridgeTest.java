/*
 * Exercises MediaLibraryBridge against a fake media store that setUp seeds with two photos, one
 * video and three songs spread over two albums and two artists. The bridge's answers come back as
 * JSON. The Host activity overrides CallJSFunction so that each answer goes into a blocking queue
 * as a callback name and its first parameter. next() waits for the following answer and parses it.
 * Tests call browse, cancelRequest or getThumbnails and then drain the queue, so they must read
 * answers in the order the bridge sends them. tearDown releases the bridge after each test.
 */
package com.torletro.spark.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.huf4android.HufHost;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.loader.FakeMediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryBridgeTest {

    /** The page side of the bridge: records every JS call. */
    public static class Host extends HufHost {
        /**
         * Another thread may fill this while the test thread drains it, hence a blocking queue;
         * each entry keeps only the method name and params[0], or null when there are no params.
         */
        public final LinkedBlockingQueue<String[]> calls = new LinkedBlockingQueue<>();
        /**
         * These overrides give empty answers because the tests call the bridge directly rather
         * than through a loaded page.
         */
        @Override protected void prepareHost() {}
        @Override protected int getLayoutId() { return 0; }
        @Override protected String getStartUrl() { return null; }
        /**
         * Only the first parameter is kept, so every answer the tests read is expected to be a
         * single JSON string.
         */
        @Override public void CallJSFunction(String method, String[] params) {
            calls.add(new String[] {method, params == null ? null : params[0]});
        }

        /** The page's next answer, which must go to the callback named. */
        public JSONObject next(String callback) throws Exception {
            // The 10-second wait makes a silent bridge fail with "no callback" instead of hanging;
            // a name mismatch means the answers arrived in an unexpected order.
            String[] call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", call);
            assertEquals(callback, call[0]);
            return new JSONObject(call[1]);
        }
    }

    private Host host;
    private MediaLibraryBridge bridge;
    /**
     * These are row ids from FakeMediaStore, used to check the item ids the bridge builds as
     * "<container id>_<row id>".
     */
    private long photo1, song3;

    @Before
    public void setUp() throws Exception {
        // Mounted storage and a stub 4x4 thumbnail bitmap are in place before the store is seeded
        // and the bridge is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        FakeMediaStore.install();
        host = Robolectric.buildActivity(Host.class).get();
        // There are two Camera photos; the one-item page in the first test is expected to hold
        // Beach, whose row id is kept.
        photo1 = FakeMediaStore.addVisual(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "Beach", "beach.jpg", 7, "Camera", 1000L);
        FakeMediaStore.addVisual(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "Hills", "hills.jpg", 7, "Camera", 2000L);
        FakeMediaStore.addVisual(host, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "Party", "party.mp4", 8, "Movies", 3000L);
        // Intro and Outro go on album Alpha (id 11) by Ann, and Solo on album Beta (id 12) by Bob;
        // Solo's row id is kept for the album browse check.
        FakeMediaStore.addSong(host, "Intro", "Alpha", 11, "Ann", 21, 1);
        FakeMediaStore.addSong(host, "Outro", "Alpha", 11, "Ann", 21, 2);
        song3 = FakeMediaStore.addSong(host, "Solo", "Beta", 12, "Bob", 22, 1);
        bridge = new MediaLibraryBridge(host);
    }

    @After
    public void tearDown() {
        bridge.release();
    }


    /**
     * Browses from index 0 for up to 50 items, under ticket "t-" plus the id and on callback "cb",
     * and asserts BROWSE_OK. Both trailing flags are "0", so no second answer is expected after
     * the page.
     */
    private JSONArray browseAll(String id) throws Exception {
        bridge.browse(id, "0", "50", "t-" + id, "cb", "0", "0");
        JSONObject page = host.next("cb");
        assertEquals("BROWSE_OK", page.getString("errCode"));
        return page.getJSONArray("result");
    }

    @Test
    public void browsesPhotosInPagesThenSendsTheirThumbnails() throws Exception {
        String all = "id_medialibrary_image_all";
        // With start 0 and count 1, only one of the two photos is returned. The sixth argument "1"
        // is followed by a second answer carrying thumbnails.
        bridge.browse(all, "0", "1", "t1", "onBrowse", "1", "0");

        JSONObject page = host.next("onBrowse");
        assertEquals("BROWSE_OK", page.getString("errCode"));
        // totalMatches reports all 2 photos even though result holds only the 1 item asked for.
        assertEquals("2", page.getString("totalMatches"));
        JSONArray items = page.getJSONArray("result");
        assertEquals(1, items.length());
        JSONObject beach = items.getJSONObject(0);
        assertTrue(beach.toString(), beach.toString().contains("Beach"));
        // The expected path is built from the host's files dir and the fake file name.
        assertEquals(new File(host.getFilesDir(), "media/beach.jpg").getPath(),
                beach.getJSONObject("metadata").getString("filePath"));
        assertTrue(beach.toString(), beach.toString().contains(all + "_" + photo1));

        // The second answer on the same callback is flagged bThumbnailUpdate and points at the
        // same item id.
        JSONObject thumbs = host.next("onBrowse");
        assertTrue(thumbs.getBoolean("bThumbnailUpdate"));
        JSONObject thumb = thumbs.getJSONArray("result").getJSONObject(0);
        assertTrue(thumb.toString(), thumb.toString().contains(all + "_" + photo1));
        assertTrue(thumb.toString().contains("image_thumbnails"));

        // a result written a second time (logged, then sent) reads the same
        BrowseResult one = bridge.getMediaItem(all);
        // Only the slice from the "result" key to the "numberReturned" key is compared, because
        // toJson takes an error code that the logged form may lack.
        String logged = one.toString();
        String sent = one.toJson("BROWSE_OK");
        assertEquals(logged.substring(logged.indexOf("\"result\""), logged.indexOf("\"numberReturned\"")),
                sent.substring(sent.indexOf("\"result\""), sent.indexOf("\"numberReturned\"")));
    }

    @Test
    public void browsesVideosAndMusicByAlbumArtistAndAllSongs() throws Exception {
        // browseAll asserts BROWSE_OK for every container, so each id below must be recognised.
        JSONArray videos = browseAll("id_medialibrary_video_all");
        assertTrue(videos.toString(), videos.toString().contains("party.mp4"));

        JSONArray albums = browseAll("id_medialibrary_music_localmedia_album");
        // The three songs yield 2 album entries, so songs on the same album collapse into one.
        assertEquals(2, albums.length());
        assertTrue(albums.toString(), albums.toString().contains("Alpha") && albums.toString().contains("Beta"));

        JSONArray artists = browseAll("id_medialibrary_music_localmedia_artist");
        assertEquals(2, artists.length());
        assertTrue(artists.toString(), artists.toString().contains("Ann") && artists.toString().contains("Bob"));

        JSONArray songs = browseAll("id_medialibrary_music_localmedia_all");
        assertEquals(3, songs.length());
        String s = songs.toString();
        // Songs are compared by position in the JSON text: Intro, then Outro, then Solo.
        assertTrue(s, s.indexOf("Intro") < s.indexOf("Outro") && s.indexOf("Outro") < s.indexOf("Solo"));

        // Appending "_12" to the album container browses album id 12; its only song, Solo, carries
        // an id ending "album_12_" plus its row id.
        JSONArray beta = browseAll("id_medialibrary_music_localmedia_album_12");
        assertEquals(1, beta.length());
        assertTrue(beta.toString(), beta.toString().contains("Solo") && beta.toString().contains("album_12_" + song3));
    }

    @Test
    public void cancelledRequestIsInterruptedAndUnknownIdHasNoSuchObject() throws Exception {
        // Cancelling a ticket that was never issued still answers BROWSE_INTERRUPTED on the
        // callback given.
        bridge.cancelRequest("gone", "onEvent");
        assertEquals("BROWSE_INTERRUPTED", host.next("onEvent").getString("errCode"));

        // An id under the media library prefix that names no container gives NO_SUCH_OBJECT with
        // an empty result.
        bridge.browse("id_medialibrary_nothing_here", "0", "5", "t2", "onBrowse", "0", "0");
        JSONObject page = host.next("onBrowse");
        assertEquals("NO_SUCH_OBJECT", page.getString("errCode"));
        assertFalse(page.getJSONArray("result").length() > 0);

        // A thumbnail list that cannot be parsed is rejected with INVALID_ARGUMENT.
        bridge.getThumbnails("not a list", "t3", "onThumbs", "5");
        assertEquals("INVALID_ARGUMENT", host.next("onThumbs").getString("errCode"));
    }
}
