/*
 * Exercises mode 3, where the wrapper builds a MediaSession, on files whose tracks are registered
 * with Robolectric's ShadowMediaExtractor. open() creates the engine, attaches counters for the
 * prepared, completion and error callbacks, sets the source and starts an asynchronous prepare.
 * Tests then poll those counters with MediaTestSupport.await. The static Config.HAVE_DTS flag
 * decides whether a DTS audio track is accepted, and tearDown resets it so one test's setting does
 * not reach another.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Mode 3, MediaSession decoding a local file, and the decoder licence rule. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
    /**
     * Callbacks may come from the engine's own threads while the test thread polls, so the
     * counters are atomic and the error list is copy-on-write.
     */
    private final AtomicInteger prepared = new AtomicInteger();
    private final AtomicInteger completed = new AtomicInteger();
    private final List<int[]> errors = new CopyOnWriteArrayList<int[]>();

    private void open(File file) throws Exception {
        // Order used throughout: create the engine, attach listeners, set the source, then
        // prepare.
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_CLDROIDMF, file.getPath());
        assertTrue(player.mMediaPlayerInst instanceof MediaSession);
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setOnCompletionListener(mp -> completed.incrementAndGet());
        player.setOnErrorListener((mp, what, extra) -> {
            errors.add(new int[] {what, extra});
            // Returning true marks the error as handled, as with MediaPlayer's error listener.
            return true;
        });
        player.setDataSource(file.getPath());
        player.prepareAsync();
    }

    private File clip(String name, android.media.MediaFormat... tracks) throws Exception {
        // The bytes written are irrelevant; each format given becomes a track in the order passed,
        // each with 64 zero bytes of sample data.
        final File file = MediaTestSupport.writeFile(tmp.getRoot(), name, "container");
        for (android.media.MediaFormat track : tracks)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), track, new byte[64]);
        return file;
    }

    @After
    public void tearDown() {
        player.releasePlaybackEngine();
        // HAVE_DTS is static and shared by every test in the JVM, so it is put back to false here.
        Config.HAVE_DTS = false;
    }

    @Test
    public void sessionDecodesLocalFileToCompletion() throws Exception {
        open(clip("movie.mp4", MediaTestSupport.video(1000000), MediaTestSupport.audio("audio/mp4a-latm", "eng", 1000000)));
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));
        // The tracks last 1,000,000 µs, which is reported as 1000 ms; the width 320 comes from the
        // 320×240 video format.
        assertEquals(1000, player.getDuration());
        assertEquals(320, player.getVideoWidth());

        player.start();
        assertTrue(MediaTestSupport.await(() -> completed.get() == 1));
        // After completion the player must no longer report playing, and no error may have been
        // raised on the way.
        assertFalse(player.isPlaying());
        assertTrue(errors.isEmpty());
    }

    /** The video's end seen again while stop() holds the session: no pause that would wait for it. */
    @Test
    public void stopWhileVideoIsAtItsEndDoesNotHang() throws Exception {
        open(clip("short.mp4", MediaTestSupport.video(1000000)));
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));
        final MediaSession session = (MediaSession) player.mMediaPlayerInst;
        // The video-end report runs on its own thread while the test holds the session's monitor
        // across stop() and the thread's whole run. The thread can finish only if that path does
        // not block on the monitor, and join gives it 5 s.
        Thread videoThread = new Thread(() -> session.checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS));
        synchronized (session) {
            session.stop();
            videoThread.start();
            videoThread.join(5000);
            assertFalse(videoThread.isAlive());
        }
    }

    @Test
    public void unreadableFileReportsError() throws Exception {
        // The file holds only text and has no registered tracks, so preparing must fail with an
        // error and no prepared callback.
        open(MediaTestSupport.writeFile(tmp.getRoot(), "broken.mp4", "garbage"));
        assertTrue(MediaTestSupport.await(() -> !errors.isEmpty()));
        assertEquals(0, prepared.get());
    }

    @Test
    public void matroskaGoesToBundledEngineWhichTakesNoSource() throws Exception {
        // .mkv is routed to the bundled native extractor; its stand-in refuses the source.
        open(clip("movie.mkv", MediaTestSupport.video(1000000)));
        // Expected outcome: an error and no prepared callback.
        assertTrue(MediaTestSupport.await(() -> !errors.isEmpty()));
        assertEquals(0, prepared.get());
    }

    @Test
    public void dtsTrackNeedsLicence() throws Exception {
        final File file = clip("dts.mp4", MediaTestSupport.video(1000000), MediaTestSupport.audio("audio/vnd.dts", "eng", 1000000));
        // First pass, without the DTS licence: prepare still succeeds, but exactly one error is
        // reported. Its what is the licence-fee code and its extra is the ordinal of DECODER_DTS.
        Config.HAVE_DTS = false;
        open(file);
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));
        assertEquals(1, errors.size());
        assertEquals(CLMediaPlayerWrapper.CL_MEDIA_ERROR_REQUIRE_LICENSE_FEE, errors.get(0)[0]);
        assertEquals(InsufficientLicenseException.Component.DECODER_DTS.ordinal(), errors.get(0)[1]);
        // The engine is released before the same file is opened again with the licence flag set.
        player.releasePlaybackEngine();

        Config.HAVE_DTS = true;
        // The same counter fields are reused by the second open, so they are cleared first.
        prepared.set(0);
        errors.clear();
        open(file);
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));
        assertTrue(errors.isEmpty());
        // Index 1 is the DTS track, the first track being video; with the licence it becomes the
        // active audio track.
        assertEquals(1, ((MediaSession) player.mMediaPlayerInst).mActiveAudioIndex);
    }

    @Test
    public void synchronousPrepareReturnsWithDuration() throws Exception {
        final File file = clip("movie.mp4", MediaTestSupport.video(1000000), MediaTestSupport.audio("audio/mp4a-latm", "eng", 1000000));
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_CLDROIDMF, file.getPath());
        player.setDataSource(file.getPath());
        // prepare() is the blocking form, so the duration can be read at once without await.
        player.prepare();
        assertEquals(1000, player.getDuration());
    }
}
