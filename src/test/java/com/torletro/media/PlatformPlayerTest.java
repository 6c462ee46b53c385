/*
 * Drives mode 2, where the wrapper hands playback to Android's MediaPlayer, here Robolectric's
 * ShadowMediaPlayer. That shadow plays a registered MediaInfo on the main looper's clock, and all
 * of it runs on the test thread. Preparing, playback progress, seeking and completion therefore
 * move only when the test idles the looper. Each assertion reads the state after a set amount of
 * looper time.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Mode 2, the platform player behind CLMediaPlayerWrapper. */
@RunWith(RobolectricTestRunner.class)
public class PlatformPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void platformPlayerPlaysPausesSeeksAndCompletes() throws Exception {
        final File clip = MediaTestSupport.writeFile(tmp.getRoot(), "clip.mp4", "not really mp4");
        // Robolectric's MediaInfo(3000, 0) describes a 3000 ms clip with no preparation delay; the
        // file content is never parsed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER, clip.getPath());
        final AtomicInteger prepared = new AtomicInteger();
        final AtomicInteger completed = new AtomicInteger();
        final AtomicInteger seeks = new AtomicInteger();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setOnCompletionListener(mp -> completed.incrementAndGet());
        player.setOnSeekCompleteListener(mp -> seeks.incrementAndGet());

        player.setDataSource(clip.getPath());
        player.prepareAsync();
        // Idling runs the queued prepare, so the prepared callback has fired by the next line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prepared.get());
        assertEquals(3000, player.getDuration());

        player.start();
        assertTrue(player.isPlaying());
        // 500 ms of looper time while playing, so the position after pause is 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        player.pause();
        assertFalse(player.isPlaying());
        assertEquals(500, player.getCurrentPosition());

        // The seek completes only when the looper is idled, giving one seek callback and position
        // 2000.
        player.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seeks.get());
        assertEquals(2000, player.getCurrentPosition());

        player.start();
        // Playing on from 2000 ms for 1500 ms reaches the 3000 ms end, so completion fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, completed.get());
        player.releasePlaybackEngine();
    }
}
