package com.torletro.spark.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.spark.bridge.MediaBrowser;
import com.torletro.spark.cache.MediaStoreObserver;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.MimeTypeRouter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistProviderTest {

    private static final String MUSIC_LISTS = "id_medialibrary_music_playlist";
    private static final String SONGS = "id_medialibrary_music_localmedia_all_";

    private Context context;
    private MediaBrowser browser;
    private long intro, solo;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        intro = FakeMediaStore.addSong(context, "Intro", "Alpha", 11, "Ann", 21, 1);
        solo = FakeMediaStore.addSong(context, "Solo", "Beta", 12, "Bob", 22, 1);
        // Built as MediaLibraryBridge builds it.
        MediaStoreObserver.init(context);
        HandlerRegistry library = new HandlerRegistry(context, "id_medialibrary", "Media Library");
        library.enableMusicHandler("music", "all music", "music album", "music artist", "music playlist");
        library.enableVideoHandler("video", "all video", "local media");
        MimeTypeRouter.getInstance().addRouter(library);
        browser = new MediaBrowser(MimeTypeRouter.getInstance());
    }

    @After
    public void tearDown() {
        MimeTypeRouter.getInstance().clear();
        MediaStoreObserver.release();
    }

    private String create(String parent, String name) {
        return browser.createObject(parent, new JSONArray().put(name), "t").getResult(0).getId();
    }

    @Test
    public void createsFillsReadsRenamesAndDeletesALocalPlaylist() {
        String road = create(MUSIC_LISTS, "Road");
        assertEquals(MUSIC_LISTS + "_1", road);

        BrowseResult added = browser.createObject(road,
                new JSONArray().put(SONGS + solo).put(SONGS + intro), "t");
        assertEquals(2, added.size());

        String items = browser.browse(road, 0, 10, "t", true).toJson("BROWSE_OK");
        assertTrue(items, items.indexOf("Solo") > 0 && items.indexOf("Solo") < items.indexOf("Intro"));

        browser.updateObject(road, "Trip", "t");
        BrowseResult found = browser.search(MUSIC_LISTS, "name=Trip", "0", "10", "t");
        assertEquals(1, found.size());
        assertEquals(road, found.getResult(0).getId());

        browser.destroyObject(MUSIC_LISTS, new JSONArray().put(road), "t");
        assertEquals(0, browser.search(MUSIC_LISTS, "name=Trip", "0", "10", "t").size());
        assertEquals(0, browser.browse(road, 0, 10, "t", true).size());
    }

    @Test
    public void searchFindsPlaylistsByNameWithinTheirMediaType() {
        String music = create(MUSIC_LISTS, "Mix");
        create(MUSIC_LISTS, "Other");
        create("id_medialibrary_video_playlist", "Mix");

        BrowseResult found = browser.search(MUSIC_LISTS, "name=Mix", "0", "10", "t");
        assertEquals("BROWSE_OK", found.errorCode);
        assertEquals(1, found.size());
        assertEquals(music, found.getResult(0).getId());
        assertEquals("NO_SUCH_OBJECT", browser.search("id_medialibrary_none", "name=Mix", "0", "10", "t").errorCode);
    }

    /** One cloud answer, waited for. */
    static final class Answer extends AsyncCallback {
        final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        @Override public void onResult(Object result) { answers.add(new Object[] {result}); }
        @Override public void onError(Object error) { answers.add(new Object[] {null, error}); }
        Object get() throws InterruptedException {
            Object[] a = answers.poll(20, TimeUnit.SECONDS);
            assertTrue("cloud did not answer: " + (a == null ? "timeout" : a[a.length - 1]), a != null && a.length == 1);
            return a[0];
        }
    }

    private static int playlists(CloudManager cloud, boolean synced) throws InterruptedException {
        Answer answer = new Answer();
        if (synced)
            cloud.getSyncPlaylists(PlaylistType.Music, answer);
        else
            cloud.getPlaylists(PlaylistType.Music, answer);
        return ((ItemList) answer.get()).getItems().size();
    }

    @Test(timeout = 90000)
    public void cloudSyncedPlaylistsComeFromTheCloudClient() throws Exception {
        CloudServer server = CloudServer.start(CloudServer.DEFAULT_PORT);
        CloudManager cloud = CloudManager.getInstance(context);
        try {
            server.putFile("lib", "/PDVD/Music/s.mp3", "Music", "{\"title\":\"S\"}", new byte[] {1, 2, 3});
            server.putFile("lib", "/PDVD/.playlist/Mix/", "Playlist",
                    "{\"name\":\"Mix\",\"playlistType\":\"music\",\"mediaList\":[\"/PDVD/Music/s.mp3\"]}", null);
            Answer signedIn = new Answer();
            cloud.authorize2(server.signIn("lib"), signedIn);
            signedIn.get();
            while (playlists(cloud, false) == 0)
                Thread.sleep(50);
            cloud.syncPlaylist("/PDVD/.playlist/Mix/", SyncState.SYNCING);
            while (playlists(cloud, true) == 0)
                Thread.sleep(50);

            String lists = browser.browse(MUSIC_LISTS, 0, 10, "t", true).toJson("BROWSE_OK");
            assertTrue(lists, lists.contains("Mix") && lists.contains(MUSIC_LISTS + "_/PDVD/.playlist/Mix"));
        } finally {
            cloud.release();
            server.stop();
        }
    }
}
