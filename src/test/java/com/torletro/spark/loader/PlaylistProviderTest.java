/*
 * Drives MediaLibraryBridge with string ids and callback names, and reads each answer back as JSON
 * from the host activity. Local playlists are built over two songs inserted into the fake media
 * store before the bridge exists; the tests check create, add, browse order, rename, delete, and a
 * name search scoped by media type. The cloud test starts the loopback server, stores a song and a
 * playlist for its own account, signs in, and polls until the cloud client lists the playlist both
 * unsynced and synced before browsing it through the bridge.
 */
package com.torletro.spark.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.spark.bridge.MediaLibraryBridge;
import com.torletro.spark.bridge.MediaLibraryBridgeTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudserver.CloudServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Playlists and search as the page drives them through MediaLibraryBridge. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistProviderTest {

    /**
     * Parent id of music playlists; a playlist's own id is this plus "_" and a key, for example
     * "_1" or a cloud path.
     */
    private static final String MUSIC_LISTS = "id_medialibrary_music_playlist";
    /**
     * Prefix of a song's id; appending a media store row id names one song.
     */
    private static final String SONGS = "id_medialibrary_music_localmedia_all_";

    private MediaLibraryBridgeTest.Host host;
    private MediaLibraryBridge bridge;
    private long intro, solo;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity and the songs so that their inserts reach the fake
        // provider.
        FakeMediaStore.install();
        host = Robolectric.buildActivity(MediaLibraryBridgeTest.Host.class).get();
        // Arguments are title, album, album id, artist, artist id and track number; the returned
        // row ids make song ids below.
        intro = FakeMediaStore.addSong(host, "Intro", "Alpha", 11, "Ann", 21, 1);
        solo = FakeMediaStore.addSong(host, "Solo", "Beta", 12, "Bob", 22, 1);
        // Built after the songs are stored, so the bridge can see them from the start.
        bridge = new MediaLibraryBridge(host);
    }

    @After
    public void tearDown() {
        bridge.release();
    }


    /**
     * Answers carry a "result" array whose entries hold the id under attributes.
     */
    private static String id(JSONObject answer, int i) throws Exception {
        return answer.getJSONArray("result").getJSONObject(i).getJSONObject("attributes").getString("id");
    }

    private String create(String parent, String name) throws Exception {
        // Names travel as a JSON array string; "t" is the token, and the last argument is the
        // callback name that host.next waits for.
        bridge.createObject(parent, new JSONArray().put(name).toString(), "t", "onCreate");
        return id(host.next("onCreate"), 0);
    }

    private JSONObject browse(String id) throws Exception {
        // Asks for up to 10 children from index 0, with a token that varies by parent id.
        bridge.browse(id, "0", "10", "t-" + id, "onBrowse", "0", "0");
        return host.next("onBrowse");
    }

    private JSONObject search(String parent, String query) throws Exception {
        bridge.search(parent, query, "0", "10", "t", "onSearch");
        return host.next("onSearch");
    }

    @Test
    public void createsFillsReadsRenamesAndDeletesALocalPlaylist() throws Exception {
        String road = create(MUSIC_LISTS, "Road");
        // The first local playlist gets the key 1.
        assertEquals(MUSIC_LISTS + "_1", road);

        // Creating song ids under a playlist adds them; Solo is passed before Intro so the browse
        // below can show that order is kept rather than sorted by title.
        bridge.createObject(road, new JSONArray().put(SONGS + solo).put(SONGS + intro).toString(), "t", "onCreate");
        assertEquals(2, host.next("onCreate").getJSONArray("result").length());

        String items = browse(road).toString();
        // indexOf above 0 also proves Solo is present before comparing positions.
        assertTrue(items, items.indexOf("Solo") > 0 && items.indexOf("Solo") < items.indexOf("Intro"));

        bridge.updateObject(road, "Trip", "t", "onUpdate");
        host.next("onUpdate");
        // The rename is checked by browsing the parent list, where the playlist's name appears.
        assertTrue(browse(MUSIC_LISTS).toString().contains("Trip"));

        // Destroy takes the parent id and a JSON array of child ids.
        bridge.destroyObject(MUSIC_LISTS, new JSONArray().put(road).toString(), "t", "onDestroy");
        host.next("onDestroy");
        assertFalse(browse(MUSIC_LISTS).toString().contains("Trip"));
    }

    @Test
    public void searchFindsPlaylistsByNameWithinTheirMediaType() throws Exception {
        String music = create(MUSIC_LISTS, "Mix");
        create(MUSIC_LISTS, "Other");
        // The same name in the video list must not show up in the music search below.
        create("id_medialibrary_video_playlist", "Mix");

        JSONObject found = search(MUSIC_LISTS, "name=Mix");
        assertEquals("BROWSE_OK", found.getString("errCode"));
        assertEquals(1, found.getJSONArray("result").length());
        assertEquals(music, id(found, 0));
        // An unknown parent gives NO_SUCH_OBJECT rather than an empty result.
        assertEquals("NO_SUCH_OBJECT", search("id_medialibrary_none", "name=Mix").getString("errCode"));
    }

    /** One cloud answer, waited for. */
    static final class Answer extends AsyncCallback {
        /**
         * Each answer is an array: one element holding the result on success, or null and then the
         * error on failure, so the length tells them apart.
         */
        final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        @Override public void onResult(Object result) { answers.add(new Object[] {result}); }
        @Override public void onError(Object error) { answers.add(new Object[] {null, error}); }
        Object get() throws InterruptedException {
            Object[] a = answers.poll(20, TimeUnit.SECONDS);
            // poll returns null after 20 seconds; the message then shows "timeout", and otherwise
            // the last element, which is the error for a failure.
            assertTrue("cloud did not answer: " + (a == null ? "timeout" : a[a.length - 1]), a != null && a.length == 1);
            return a[0];
        }
    }

    /**
     * Counts music playlists from the synced list when synced is true, otherwise from the plain
     * list.
     */
    private static int playlists(CloudManager cloud, boolean synced) throws InterruptedException {
        Answer answer = new Answer();
        if (synced)
            cloud.getSyncPlaylists(PlaylistType.Music, answer);
        else
            cloud.getPlaylists(PlaylistType.Music, answer);
        return ((ItemList) answer.get()).getItems().size();
    }

    /**
     * The timeout bounds the two polling loops below, which have no limit of their own.
     */
    @Test(timeout = 90000)
    public void cloudSyncedPlaylistsComeFromTheCloudClient() throws Exception {
        // Started directly on the default port, without LoopbackCloud's retry while another run
        // holds it.
        CloudServer server = CloudServer.start(CloudServer.DEFAULT_PORT);
        CloudManager cloud = CloudManager.getInstance(host.getApplicationContext());
        try {
            // Arguments are account, server path, media type, metadata JSON and content; the
            // account "lib" is the one signed in below.
            server.putFile("lib", "/PDVD/Music/s.mp3", "Music", "{\"title\":\"S\"}", new byte[] {1, 2, 3});
            // The playlist is a folder path ending in "/" with no content; its mediaList points at
            // the song stored above.
            server.putFile("lib", "/PDVD/.playlist/Mix/", "Playlist",
                    "{\"name\":\"Mix\",\"playlistType\":\"music\",\"mediaList\":[\"/PDVD/Music/s.mp3\"]}", null);
            Answer signedIn = new Answer();
            cloud.authorize2(server.signIn("lib"), signedIn);
            signedIn.get();
            // Polls every 50 ms until the client has picked up the playlist.
            while (playlists(cloud, false) == 0)
                Thread.sleep(50);
            // Marks the playlist for syncing; the next loop waits until the synced list includes
            // it.
            cloud.syncPlaylist("/PDVD/.playlist/Mix/", SyncState.SYNCING);
            while (playlists(cloud, true) == 0)
                Thread.sleep(50);

            JSONObject lists = browse(MUSIC_LISTS);
            assertTrue(lists.toString(), lists.toString().contains("Mix"));
            // A cloud playlist's id uses its cloud path as the key.
            assertEquals(MUSIC_LISTS + "_/PDVD/.playlist/Mix/", id(lists, 0));
            // Starting at index 1 skips the only playlist, so the second page must not contain it.
            bridge.browse(MUSIC_LISTS, "1", "10", "t-next", "onBrowse", "0", "0");
            String next = host.next("onBrowse").toString();
            assertFalse(next, next.contains("Mix"));
        } finally {
            // Released in finally so the server's port is free for the next test even after a
            // failure.
            cloud.release();
            server.stop();
        }
    }
}
