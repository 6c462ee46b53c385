/*
 * Checks which ICLPlayer implementation createPlaybackEngine places in mMediaPlayerInst for each
 * mode and, in mode 0, for each kind of source. Local sources are small temp files whose duration
 * and container MIME type are registered with Robolectric's metadata retriever. Routing therefore
 * depends on that registered metadata and not on the file bytes. A single wrapper is used per
 * test, and tearDown releases the last engine it built.
 */
package com.torletro.media;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** createPlaybackEngine picks the engine by mode and, in mode 0, by file type. */
@RunWith(RobolectricTestRunner.class)
public class EngineSelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test method, so each test starts with its own
     * wrapper.
     */
    private final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();

    @After
    public void tearDown() {
        player.releasePlaybackEngine();
    }

    private ICLPlayer engine(int mode, String path) {
        player.createPlaybackEngine(mode, path);
        // Returns the field right after the create call, so each call reports the engine built by
        // that call.
        return player.mMediaPlayerInst;
    }

    private String localFile(String name, String containerMime) throws Exception {
        final File f = MediaTestSupport.writeFile(tmp.getRoot(), name, "data");
        final DataSource ds = DataSource.toDataSource(f.getPath());
        // Registered under the DataSource for this exact path, the key the retriever is later
        // queried with; duration 1000, and the MIME type given by the caller.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, containerMime);
        return f.getPath();
    }

    @Test
    public void enginesByModeAndFileType() throws Exception {
        final String mp4 = localFile("a.mp4", "video/mp4");
        assertTrue(engine(2, mp4) instanceof MediaPlayerAdaptor);
        assertTrue(engine(3, mp4) instanceof MediaSession);
        assertTrue(engine(4, mp4) instanceof MediaPlayerAdaptor); // no DVD engine in this build
        assertTrue(engine(5, mp4) instanceof NetworkStreamingSession);
        // Mode 1 is expected to throw UnsupportedOperationException; fail() is reached only if the
        // call returns.
        try {
            engine(1, mp4);
            fail("mode 1 is no longer supported");
        } catch (UnsupportedOperationException expected) {
        }

        // Mode 0: by file type.
        assertTrue(engine(0, "http://127.0.0.1/movie.mp4") instanceof NetworkStreamingSession);
        // A local mp4 in mode 0 goes to the platform player.
        assertTrue(engine(0, mp4) instanceof MediaPlayerAdaptor);
        assertTrue(engine(0, localFile("b.mkv", "video/x-matroska")) instanceof MediaSession);
        final String playableAvi = localFile("c.avi", "video/avi");
        // The two .avi files share a MIME type and differ only in this platform-player
        // registration, so that alone sends c.avi to MediaPlayerAdaptor and d.avi to MediaSession.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playableAvi), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(engine(0, playableAvi) instanceof MediaPlayerAdaptor);
        assertTrue(engine(0, localFile("d.avi", "video/avi")) instanceof MediaSession);
    }

    @Test
    public void matroskaWithoutDurationTagGoesToMediaSession() throws Exception {
        // Only the MIME type is registered here, with no duration entry, and mode 0 must still
        // pick MediaSession for Matroska.
        final File f = MediaTestSupport.writeFile(tmp.getRoot(), "e.mkv", "data");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getPath()),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/x-matroska");
        assertTrue(engine(0, f.getPath()) instanceof MediaSession);
    }
}
