/*
 * Runs mode 5, a NetworkStreamingSession, against a loopback server from the JDK's
 * com.sun.net.httpserver. A MediaExtractor shadow first downloads the URI for real, then lets
 * Robolectric's ShadowMediaExtractor serve the tracks registered for that URI. Preparing therefore
 * makes a real request, counted in requests, and also sees a known audio track. Two more tests use
 * temp files: one checks that a refused DTS switch keeps the current audio track, the other that
 * synchronous prepare yields the duration. A server is started before each test and stopped after
 * it.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Mode 5, NetworkStreamingSession on an HTTP source from a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkStreamingSessionHttpTest.HttpMediaExtractor.class)
public class NetworkStreamingSessionHttpTest {

    /** The platform extractor reads its HTTP source; Robolectric's keeps the tracks registered for it. */
    @Implements(MediaExtractor.class)
    public static class HttpMediaExtractor extends ShadowMediaExtractor {
        /**
         * Overrides the context/URI/headers form of setDataSource, the form the streaming engine
         * is given an HTTP URI through.
         */
        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
            try {
                // The download runs before super is called, so a failed request throws before any
                // tracks are handed over. The IOException is wrapped because this overridden
                // signature declares no checked exceptions.
                fetch(uri);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            super.setDataSource(context, uri, headers);
        }

        private static void fetch(Uri uri) throws IOException {
            // Two-second connect and read timeouts stop a stuck request from outlasting await's
            // five-second window.
            final HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            // Any status other than 200 fails the data source.
            if (conn.getResponseCode() != 200)
                throw new IOException("HTTP " + conn.getResponseCode());
            final InputStream in = conn.getInputStream();
            // The body is read to its end and discarded; only the request itself matters here.
            while (in.read() >= 0) {
            }
            in.close();
        }
    }

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, read back when the URL is built; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is counted and answered with 256 zero bytes and a matching Content-Length.
        server.createContext("/stream.webm", exchange -> {
            requests.incrementAndGet();
            final byte[] body = new byte[256];
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void streamingSessionPreparesFromLoopbackHttp() throws Exception {
        // The helper makes all the assertions; this test only releases the engine afterwards.
        prepareFromLoopback().releasePlaybackEngine();
    }

    /** stop() holds the session while its video reports the end again: the video thread must not wait in pause(). */
    @Test
    public void stopWhileVideoIsAtItsEndDoesNotHang() throws Exception {
        // As in the local-file case, the test holds the session's monitor through stop() while
        // another thread reports the video's end. That thread finishing within 5 s shows the
        // report does not block on the monitor.
        final NetworkStreamingSession session = (NetworkStreamingSession) prepareFromLoopback().mMediaPlayerInst;
        Thread videoThread = new Thread(() -> session.checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS));
        synchronized (session) {
            session.stop();
            videoThread.start();
            videoThread.join(5000);
            assertFalse(videoThread.isAlive());
        }
    }

    private CLMediaPlayerWrapper prepareFromLoopback() throws Exception {
        // Built from the port actually bound, so it reaches this test's server.
        final Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.webm");
        final Context context = RuntimeEnvironment.getApplication();
        // Registered under the same context, URI and null-headers DataSource that
        // super.setDataSource looks up. The 2,000,000 µs track later reads back as a duration of
        // 2000 ms.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null),
                MediaTestSupport.audio("audio/vorbis", "eng", 2000000), new byte[256]);

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_CLSTREAMINGENGINE, uri.toString());
        assertTrue(player.mMediaPlayerInst instanceof NetworkStreamingSession);
        final AtomicInteger prepared = new AtomicInteger();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setDataSource(context, uri);
        player.prepareAsync();

        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));
        // At least one request shows the source really went over HTTP; more than one is allowed.
        assertTrue(requests.get() >= 1);
        assertEquals(2000, player.getDuration());
        return player;
    }

    @Test
    public void refusedAudioSwitchKeepsCurrentTrack() throws Exception {
        // An empty temp file is enough, since its tracks come only from the shadow registration.
        final java.io.File file = java.io.File.createTempFile("clip", ".webm");
        file.deleteOnExit();
        final DataSource ds = DataSource.toDataSource(file.getPath());
        // Track 0 is AAC (English) and track 1 is DTS (Japanese). With HAVE_DTS false, switching
        // to track 1 must be refused.
        ShadowMediaExtractor.addTrack(ds, MediaTestSupport.audio("audio/mp4a-latm", "eng", 2000000), new byte[64]);
        ShadowMediaExtractor.addTrack(ds, MediaTestSupport.audio("audio/vnd.dts", "jpn", 2000000), new byte[64]);
        // Fully qualified because this file imports Robolectric's Config annotation under the same
        // simple name.
        com.torletro.media.Config.HAVE_DTS = false;

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_CLSTREAMINGENGINE, file.getPath());
        final AtomicInteger prepared = new AtomicInteger();
        final java.util.List<int[]> errors = new java.util.concurrent.CopyOnWriteArrayList<int[]>();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setOnErrorListener((mp, what, extra) -> {
            errors.add(new int[] {what, extra});
            return true;
        });
        player.setDataSource(file.getPath());
        player.prepareAsync();
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));

        // Asking for the DTS track must raise the licence-fee error and leave track 0 active.
        player.selectTrack(1);
        assertTrue(MediaTestSupport.await(() -> !errors.isEmpty()));
        // Each await(() -> true) idles the looper 10 ms once and returns, so 20 rounds give a
        // second error time to show up before the count is checked.
        for (int i = 0; i < 20; ++i) // let a second error, if any, arrive
            MediaTestSupport.await(() -> true);
        assertEquals(1, errors.size());
        assertEquals(CLMediaPlayerWrapper.CL_MEDIA_ERROR_REQUIRE_LICENSE_FEE, errors.get(0)[0]);
        assertEquals(0, ((NetworkStreamingSession) player.mMediaPlayerInst).mAudioTrackIndex);
        player.releasePlaybackEngine();
    }

    @Test
    public void synchronousPrepareReturnsWithDuration() throws Exception {
        final java.io.File file = java.io.File.createTempFile("clip", ".webm");
        file.deleteOnExit();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaTestSupport.audio("audio/mp4a-latm", "eng", 2000000), new byte[64]);

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_CLSTREAMINGENGINE, file.getPath());
        player.setDataSource(file.getPath());
        // Blocking prepare: the 2,000,000 µs track is reported as 2000 ms right after it returns.
        player.prepare();
        assertEquals(2000, player.getDuration());
        player.releasePlaybackEngine();
    }
}
