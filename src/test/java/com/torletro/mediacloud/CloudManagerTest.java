/*
 * Runs CloudManager end to end under Robolectric against a CloudServer that startServer opens once
 * for the whole class on its default port. Tests seed files on the server for an account, sign in,
 * and read every answer through Reply, which turns an asynchronous callback into a value gated by
 * a latch and fails the test on a timeout or on the wrong outcome. open registers listeners that
 * push sync events into syncEvents, so awaitSync can block until a sync ends. The server and the
 * per-test manager are the shared state: releaseManager clears the retired-API flag and releases
 * the manager after each test, and stopServer stops the server after all tests.
 */
package com.torletro.mediacloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.mediacloud.auth.SignInActivity;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadService;
import com.torletro.mediacloud.event.CloudEvent;
import com.torletro.mediacloud.event.EventHandler;
import com.torletro.mediacloud.event.SyncCompletedEvent;
import com.torletro.mediacloud.event.SyncFailedEvent;
import com.torletro.mediacloud.event.SyncUpToDateEvent;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.model.ItemList;
import com.torletro.mediacloud.model.MediaTags;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.model.SyncState;
import com.torletro.mediacloud.model.UploadUrls;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** CloudManager as the app calls it, against the loopback cloud server on the port cloud.xml names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudManagerTest.Scanner.class)
public class CloudManagerTest {
    /** The media scanner answers each scan at once (Robolectric's never calls back). */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // One callback per path in order; an empty array gives no callback at all.
            for (String path : paths)
                callback.onScanCompleted(path, null);
        }
    }

    /**
     * Set by startServer and cleared by stopServer; each test reaches the same server, so data
     * seeded under one account stays visible to later tests.
     */
    static CloudServer server;
    /**
     * Stays null for a test that never calls open or signIn, and releaseManager then skips
     * release.
     */
    CloudManager manager;
    /**
     * Listener callbacks may arrive on other threads, so a blocking queue hands events to
     * awaitSync in arrival order; JUnit creates a new instance per test, so every test starts with
     * an empty queue.
     */
    final LinkedBlockingQueue<CloudEvent> syncEvents = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The app's init URL names a fixed port; wait while another test run holds it.
        for (int i = 0; server == null; i++) {
            try {
                server = CloudServer.start(CloudServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (i > 300)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // Null when startServer threw, so there is nothing to stop.
        if (server != null)
            server.stop();
        server = null;
    }

    @After
    public void releaseManager() {
        // The server outlives each test, so the flag one test sets must not reach the next; @After
        // runs even when the test failed.
        server.setApiRetired(false);
        if (manager != null)
            manager.release();
    }

    /** Records one callback answer. */
    static final class Reply extends DownloadListener {
        /**
         * Opened by whichever callback comes first; a later callback still overwrites the fields
         * but cannot change what await already saw.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Object result, error;
        boolean failed;

        @Override
        public void onResult(Object r) {
            result = r;
            done.countDown();
        }

        @Override
        public void onError(Object e) {
            error = e;
            failed = true;
            done.countDown();
        }

        /**
         * Waits up to 20 seconds and fails with a message instead of hanging when neither callback
         * comes.
         */
        Reply await() throws InterruptedException {
            assertTrue("no answer in time", done.await(20, TimeUnit.SECONDS));
            return this;
        }

        /**
         * Returns the result only when onError was not called, putting the error into the failure
         * message.
         */
        Object ok() throws InterruptedException {
            await();
            assertTrue("failed: " + error, !failed);
            return result;
        }

        /**
         * The cast means an error of another type ends in a ClassCastException rather than an
         * assertion failure.
         */
        CloudException cloudError() throws InterruptedException {
            await();
            assertTrue("expected a failure, got " + result, failed);
            return (CloudException) error;
        }
    }

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    void open() throws Exception {
        // Each call adds three more listeners, one per sync event class, and each of them feeds
        // syncEvents.
        manager = CloudManager.getInstance(context());
        for (Class type : new Class[] {SyncCompletedEvent.class, SyncFailedEvent.class, SyncUpToDateEvent.class}) {
            manager.addListener(new EventHandler(type) {
                @Override
                public void handle(CloudEvent event) {
                    syncEvents.add(event);
                }
            });
        }
    }

    CloudEvent awaitSync() throws InterruptedException {
        // poll returns null on timeout, which becomes an assertion failure; every call consumes
        // exactly one event.
        CloudEvent event = syncEvents.poll(20, TimeUnit.SECONDS);
        assertNotNull("no sync event", event);
        return event;
    }

    /** Signs in with the token the sign-in page gives, as SignInActivity does, and waits for the first sync. */
    void signIn(String account) throws Exception {
        // server.signIn(account) yields the token the sign-in page would show; authorize2 must
        // succeed, then the first sync may end as either SyncCompletedEvent or SyncUpToDateEvent,
        // and only SyncFailedEvent fails the test.
        open();
        Reply reply = new Reply();
        manager.authorize2(server.signIn(account), reply);
        reply.ok();
        assertTrue(!(awaitSync() instanceof SyncFailedEvent));
    }

    static byte[] bytes(int n, int seed) {
        // Deterministic content: byte i is the low 8 bits of i*31+seed, so n=3, seed=9 gives 9,
        // 40, 71, and i=9 with seed 9 gives 288, which wraps to 32.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    static byte[] fetch(String url, String method, byte[] body) throws Exception {
        // Plain HTTP outside the app, used both to drive the sign-in page and to move upload and
        // download bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        if (body != null) {
            // setDoOutput must be set before getOutputStream; the stream is closed before the
            // response code is read, so the whole body is sent first.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Any status other than 200 fails here before the body is read.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(all);
        }
        return all.toByteArray();
    }

    // Sign in through the activity and the server's page, isSignedIn, sign out.
    @Test
    public void signInActivityCompletesOnPageTitleThenSignOut() throws Exception {
        open();
        // The sign-in type extra is passed as the app passes it; its value is taken as is.
        Intent intent = new Intent(context(), SignInActivity.class).putExtra("_intent_cse_sign_in_type_", 5203001);
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        SignInActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webViewSignInPage);
        String loaded = null;
        // Up to 400 rounds of 25 ms (about 10 seconds) of idling the main looper until the WebView
        // has been told to load a URL.
        for (int i = 0; i < 400 && loaded == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            loaded = shadowOf(webView).getLastLoadedUrl();
            Thread.sleep(25);
        }
        assertEquals(server.getSignInUrl(), loaded);

        // The page: an account name is entered, and the result page's title carries the token.
        String page = new String(fetch(loaded + "?account=alice", "GET", null), StandardCharsets.UTF_8);
        // Greedy and single-line: it captures everything between the first <title> and the last
        // </title> on that line.
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
        assertTrue(title.find());
        // The title is handed to the activity's own WebChromeClient, which is the path by which
        // the token reaches the app.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title.group(1));
        // The activity finishes asynchronously, so the looper is idled, again for about 10 seconds
        // at most, until isFinishing turns true.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("alice", manager.getAccountName());
        // Driving the lifecycle to destroy keeps the activity from outliving the test.
        controller.pause().stop().destroy();

        Reply signedIn = new Reply();
        manager.isSignedIn(true, signedIn);
        signedIn.ok();

        Reply signOut = new Reply();
        manager.signOut(signOut);
        signOut.ok();
        Reply after = new Reply();
        // After signOut the same query answers through onError with NOT_AUTHORIZE instead of a
        // result.
        manager.isSignedIn(false, after);
        assertEquals(ErrorCode.NOT_AUTHORIZE, after.cloudError().errorCode);
    }

    // Files uploaded to the server appear after a sync over several pages; a server delete removes one.
    @Test
    public void syncBringsServerFilesOverPagesAndDeletes() throws Exception {
        // 230 files named s000 to s229 by %03d, enough that the first sync has to fetch several
        // pages; each title holds its index.
        for (int i = 0; i < 230; i++)
            server.putFile("bob", String.format("/PDVD/Music/Many/s%03d.mp3", i), "Music", "{\"title\":\"s" + i + "\"}", bytes(8, i));
        signIn("bob");

        Reply files = new Reply();
        manager.getFiles("/PDVD/Music/Many/", 0, files);
        // A total of 230 shows that every page reached the local database.
        assertEquals(230, ((ItemList) files.ok()).getTotalSize());

        // deleteFile reports whether the server removed something.
        assertTrue(server.deleteFile("bob", "/PDVD/Music/Many/s007.mp3"));
        // There is a real change, so the event must be SyncCompletedEvent and not
        // SyncUpToDateEvent.
        manager.syncChanges();
        assertTrue(awaitSync() instanceof SyncCompletedEvent);
        Reply gone = new Reply();
        manager.getMetadata("/PDVD/Music/Many/s007.mp3", gone);
        // After the sync the deleted path is missing locally, so getMetadata answers
        // PATH_NOT_EXISTED.
        assertEquals(ErrorCode.PATH_NOT_EXISTED, gone.cloudError().errorCode);
        Reply after = new Reply();
        manager.getFiles("/PDVD/Music/Many/", 0, after);
        // 230 files less the one deleted leave 229.
        assertEquals(229, ((ItemList) after.ok()).getTotalSize());
    }

    // Folders, files of a folder, dates and files of a date, songs by album and artist, playlists.
    @Test
    public void queriesReadTheSyncedDatabase() throws Exception {
        // Two distinct takenDate values in epoch seconds, so the photos fall on exactly two dates.
        long jan = 1579089600L, jun = 1622548800L; // 2020-01-15 and 2021-06-01, 12:00 UTC
        server.putFile("carol", "/PDVD/Photo/Trip/p1.jpg", "Photo", "{\"takenDate\":" + jan + "}", bytes(4, 1));
        server.putFile("carol", "/PDVD/Photo/Trip/p2.jpg", "Photo", "{\"takenDate\":" + jun + "}", bytes(4, 2));
        server.putFile("carol", "/PDVD/Photo/Home/p3.jpg", "Photo", "{\"takenDate\":" + jun + "}", bytes(4, 3));
        server.putFile("carol", "/PDVD/Music/a1.mp3", "Music", "{\"title\":\"One\",\"albumTitle\":\"Blue\",\"albumArtist\":\"Ann\",\"artist\":\"Ann\"}", bytes(4, 4));
        server.putFile("carol", "/PDVD/Music/a2.mp3", "Music", "{\"title\":\"Two\",\"albumTitle\":\"Blue\",\"albumArtist\":\"Ann\",\"artist\":\"Ann\"}", bytes(4, 5));
        server.putFile("carol", "/PDVD/Music/b1.mp3", "Music", "{\"title\":\"Three\",\"albumTitle\":\"Red\",\"albumArtist\":\"Ben\",\"artist\":\"Ben\"}", bytes(4, 6));
        // A playlist is stored as a path ending in a slash with no content; its order, b1 before
        // a1, is not alphabetical.
        server.putFile("carol", "/PDVD/.playlist/Road/", "Playlist",
                "{\"name\":\"Road\",\"playlistType\":\"music\",\"mediaList\":[\"/PDVD/Music/b1.mp3\",\"/PDVD/Music/a1.mp3\"]}", null);
        signIn("carol");

        Reply folders = new Reply();
        manager.getFolders("/PDVD/Photo/", 0, folders);
        // Trip and Home are the two folders under Photo.
        assertEquals(2, ((ItemList) folders.ok()).getTotalSize());
        Reply trip = new Reply();
        manager.getFiles("/PDVD/Photo/Trip/", 0, trip);
        assertEquals(2, ((ItemList) trip.ok()).getTotalSize());

        Reply dates = new Reply();
        manager.getDates("/PDVD/Photo/", 0, dates);
        MetadataList dateList = (MetadataList) dates.ok();
        // Two distinct takenDate values give two dates.
        assertEquals(2, dateList.getTotalSize());
        // The first date's title is used; the 2 asserted below holds only if that is the later
        // date (p2 and p3), because the earlier one has only p1, so this also checks that dates
        // come newest first.
        String newest = ((MediaTags) dateList.getItems().get(0)).getTitle();
        Reply ofDate = new Reply();
        manager.getFilesForDate("/PDVD/Photo/", newest, SortOrder.ASC, 0, ofDate);
        assertEquals(2, ((ItemList) ofDate.ok()).getTotalSize());

        Reply albums = new Reply();
        manager.groupByAlbum(0, albums);
        // Blue and Red are the albums; Ann and Ben are the artists.
        assertEquals(2, ((MetadataList) albums.ok()).getTotalSize());
        Reply artists = new Reply();
        manager.groupByArtist(0, artists);
        assertEquals(2, ((MetadataList) artists.ok()).getTotalSize());
        Reply blue = new Reply();
        manager.getSongsByAlbum("Blue", "Ann", 0, blue);
        // Album Blue by Ann holds a1 and a2; artist Ben has only b1.
        assertEquals(2, ((ItemList) blue.ok()).getTotalSize());
        Reply ben = new Reply();
        manager.getSongsByArtist("Ben", 0, ben);
        assertEquals(1, ((ItemList) ben.ok()).getTotalSize());

        Reply playlists = new Reply();
        manager.getPlaylists(PlaylistType.Music, playlists);
        ItemList lists = (ItemList) playlists.ok();
        assertEquals(1, lists.getTotalSize());
        Reply content = new Reply();
        manager.getPlaylistContent(((FileItem) lists.getItems().get(0)).getPath(), content);
        ItemList songs = (ItemList) content.ok();
        // Both entries are checked in place, so the playlist keeps the order in mediaList rather
        // than sorting by path.
        assertEquals(Arrays.asList("/PDVD/Music/b1.mp3", "/PDVD/Music/a1.mp3"),
                Arrays.asList(((FileItem) songs.getItems().get(0)).getPath(), ((FileItem) songs.getItems().get(1)).getPath()));
    }

    // Upload a file in parts and complete it; its download URL serves the same bytes.
    @Test
    public void uploadInPartsThenDownload() throws Exception {
        signIn("dave");
        byte[] data = bytes(3000, 9);
        String path = "/PDVD/Video/mobile_upload/clip.mp4";
        Reply request = new Reply();
        // Two parts totalling 3000 bytes are declared, with empty tags and the current time.
        manager.getUploadRequest(path, System.currentTimeMillis(), MediaType.Video, MediaTags.empty(), 2, data.length, request);
        UploadUrls urls = (UploadUrls) request.ok();

        // Parts of 2000 and 1000 bytes that rebuild the data in order.
        byte[][] parts = {Arrays.copyOfRange(data, 0, 2000), Arrays.copyOfRange(data, 2000, 3000)};
        for (int i = 0; i < 2; i++)
            fetch(urls.getUpload(i + 1), "PUT", parts[i]);
        Reply listed = new Reply();
        manager.listUpload(urls.getList(), listed);
        // listUpload answers with the set of part numbers the server holds, so both parts must
        // have arrived.
        assertEquals(new java.util.HashSet<>(Arrays.asList(1, 2)), (Set) listed.ok());
        Reply completed = new Reply();
        // The part count given to completeUpload matches the two parts declared at the request.
        manager.completeUpload(urls.getComplete(), 2, completed);
        assertEquals(Boolean.TRUE, completed.ok());

        Reply item = new Reply();
        manager.getMetadata(path, item);
        // A size of 3000 shows the server joined both parts.
        assertEquals(data.length, ((FileItem) item.ok()).getSize());
        Reply url = new Reply();
        manager.getDownloadUrl(path, url);
        // The download URL serves the same bytes, compared byte for byte.
        assertArrayEquals(data, fetch((String) url.ok(), "GET", null));
    }

    // Delete a file (and its thumbnail); a playlist set to sync is listed as a sync playlist.
    @Test
    public void deleteFilesAndPlaylistSyncState() throws Exception {
        // The photo names its thumbnail through thumbPath, and the thumbnail names the photo back
        // through refPath.
        server.putFile("erin", "/PDVD/Photo/Set/p.jpg", "Photo", "{\"thumbPath\":\"/PDVD/.thumb/Photo/Set/p.jpg.jpg\"}", bytes(5, 1));
        server.putFile("erin", "/PDVD/.thumb/Photo/Set/p.jpg.jpg", "Photo", "{\"refPath\":\"/PDVD/Photo/Set/p.jpg\"}", bytes(2, 2));
        server.putFile("erin", "/PDVD/Music/m.mp3", "Music", "{\"title\":\"M\"}", bytes(6, 3));
        server.putFile("erin", "/PDVD/.playlist/Mix/", "Playlist",
                "{\"name\":\"Mix\",\"playlistType\":\"music\",\"mediaList\":[\"/PDVD/Music/m.mp3\"]}", null);
        signIn("erin");

        Reply deleted = new Reply();
        // Only the photo is passed in, yet its thumbnail is expected to go with it.
        manager.deleteFiles(Collections.singletonList("/PDVD/Photo/Set/p.jpg"), deleted);
        deleted.ok();
        Reply local = new Reply();
        manager.getMetadata("/PDVD/Photo/Set/p.jpg", local);
        assertEquals(ErrorCode.PATH_NOT_EXISTED, local.cloudError().errorCode);
        // deleteFile returning false shows the thumbnail was already gone from the server.
        assertTrue(!server.deleteFile("erin", "/PDVD/.thumb/Photo/Set/p.jpg.jpg")); // gone on the server too

        Reply before = new Reply();
        manager.getSyncPlaylists(PlaylistType.Music, before);
        // A playlist is not listed as a sync playlist before syncPlaylist is called.
        assertEquals(0, ((ItemList) before.ok()).getTotalSize());
        // Syncing downloads the playlist's songs through the download service; once all are
        // local the playlist is SYNCED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sticky, so any receiver later registered for ACTION_BATTERY_CHANGED gets this 80 of 100
        // reading at once.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The service is created by hand and its binder is registered, so a bindService call for
        // this intent connects to this instance.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Intent bind = new Intent(context(), DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context(), DownloadService.class), service.onBind(bind));
        DownloadManager downloads = DownloadManager.getInstance(); // the app holds it bound
        // About 1.5 seconds of idling lets the binding callbacks on the main looper run before the
        // sync starts.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // SYNCING asks for the playlist's songs to be fetched; the state reported afterwards is
        // read back below.
        manager.syncPlaylist("/PDVD/.playlist/Mix/", SyncState.SYNCING);
        FileItem playlist = null;
        // Up to 800 rounds of 25 ms (about 20 seconds), re-querying until exactly one sync
        // playlist is listed and it is SYNCED.
        for (int i = 0; i < 800 && (playlist == null || playlist.getSyncState() != SyncState.SYNCED); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            Reply now = new Reply();
            manager.getSyncPlaylists(PlaylistType.Music, now);
            ItemList synced = (ItemList) now.ok();
            playlist = synced.getTotalSize() == 1 ? (FileItem) synced.getItems().get(0) : null;
        }
        assertNotNull(playlist);
        assertEquals(SyncState.SYNCED, playlist.getSyncState());
        // Releasing the manager and destroying the service keeps their work from running into
        // later tests.
        downloads.release();
        service.onDestroy();
    }

    // An expired session and a retired API reach the caller as the CloudException the UI reads.
    @Test
    public void expiredSessionAndRetiredApiReachTheCaller() throws Exception {
        server.putFile("fred", "/PDVD/Music/x.mp3", "Music", "{}", bytes(3, 1));
        signIn("fred");
        // Sessions end only on the server, so the manager still sends the old token and its
        // rejection must arrive as INVALID_ACCESS_TOKEN.
        server.expireSessions();
        Reply expired = new Reply();
        manager.getDownloadUrl("/PDVD/Music/x.mp3", expired);
        assertEquals(ErrorCode.INVALID_ACCESS_TOKEN, expired.cloudError().errorCode);

        // Reset in releaseManager even when an assertion here fails.
        server.setApiRetired(true);
        Reply retired = new Reply();
        manager.getDownloadUrl("/PDVD/Music/x.mp3", retired);
        assertEquals(ErrorCode.API_UNSUPPORTED, retired.cloudError().errorCode);
    }

    // Rule: a file already gone from the server still leaves the local database when deleted.
    @Test
    public void deleteOfFileMissingOnServerCountsAsDeleted() throws Exception {
        server.putFile("hank", "/PDVD/Photo/Old/o.jpg", "Photo", "{\"thumbPath\":\"/PDVD/.thumb/Photo/Old/o.jpg.jpg\"}", bytes(5, 1));
        server.putFile("hank", "/PDVD/.thumb/Photo/Old/o.jpg.jpg", "Photo", "{}", bytes(2, 2));
        signIn("hank");
        // Both files are removed only on the server after the first sync, so the local database
        // still lists them.
        server.deleteFile("hank", "/PDVD/Photo/Old/o.jpg");
        server.deleteFile("hank", "/PDVD/.thumb/Photo/Old/o.jpg.jpg");

        Reply deleted = new Reply();
        // The server no longer has the file, yet deleteFiles still answers with a result and
        // removes the local entry.
        manager.deleteFiles(Collections.singletonList("/PDVD/Photo/Old/o.jpg"), deleted);
        deleted.ok();
        Reply local = new Reply();
        manager.getMetadata("/PDVD/Photo/Old/o.jpg", local);
        assertEquals(ErrorCode.PATH_NOT_EXISTED, local.cloudError().errorCode);
        // a selection with nothing to delete is answered too
        Reply none = new Reply();
        // An empty list must still reach onResult, or ok would time out.
        manager.deleteFiles(Collections.emptyList(), none);
        none.ok();
    }

    // Rule: calls that all wait for a fresh init still get their answers.
    @Test
    public void callsWaitingTogetherForInitStillAnswer() throws Exception {
        signIn("ivan");
        // The cast reaches initFuture, which is not part of the type getInstance returns.
        CloudClient client = (CloudClient) CloudClient.getInstance(context());
        Future[] calls = new Future[3];
        synchronized (client) { // all three are queued before any of them starts init
            // Clearing initFuture under the client's lock makes the next calls start a new init,
            // and all three heartBeat calls are made before the lock is released.
            client.initFuture = null;
            for (int i = 0; i < calls.length; i++)
                calls[i] = client.heartBeat(0);
        }
        for (Future call : calls)
            assertNotNull(call.get(20, TimeUnit.SECONDS));
    }

    // Rule: a restarted server history flushes the local database, so items dropped meanwhile go.
    @Test
    public void restartedHistoryFlushesLocalItems() throws Exception {
        server.putFile("gina", "/PDVD/Music/keep.mp3", "Music", "{}", bytes(3, 1));
        server.putFile("gina", "/PDVD/Music/drop.mp3", "Music", "{}", bytes(3, 2));
        signIn("gina");
        server.deleteFile("gina", "/PDVD/Music/drop.mp3");
        // The deletion happens while the history restarts, so the usual change list cannot report
        // it; only flushing the local database removes drop.mp3.
        server.restartHistory("gina");

        manager.syncChanges();
        assertTrue(awaitSync() instanceof SyncCompletedEvent);
        Reply dropped = new Reply();
        manager.getMetadata("/PDVD/Music/drop.mp3", dropped);
        assertEquals(ErrorCode.PATH_NOT_EXISTED, dropped.cloudError().errorCode);
        Reply kept = new Reply();
        manager.getMetadata("/PDVD/Music/keep.mp3", kept);
        // keep.mp3 is still on the server, so the flush must not lose it.
        kept.ok();
    }
}
