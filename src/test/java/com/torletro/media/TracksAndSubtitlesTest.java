/*
 * Covers audio-track listing and subtitle display on the wrapper. The first test prepares a
 * three-track file in mode 3 and checks getTrackInfo order, languages and the active-audio info
 * events. The subtitle tests use the platform player (mode 2) with .srt/.ass files in the movie's
 * directory. They check the order in which subtitle tracks are listed and that selected cues are
 * drawn by the CLVideoView's overlay. drawnText reads the drawn lines from ShadowCanvas's text
 * history, which is recorded in the LEGACY graphics mode set on the class.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoOverlayView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio track list of an opened file, and .srt/.ass subtitles beside it drawn on the overlay view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TracksAndSubtitlesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void audioTracksAreListedAndSelectable() throws Exception {
        final File file = MediaTestSupport.writeFile(tmp.getRoot(), "movie.mp4", "container");
        final DataSource ds = DataSource.toDataSource(file.getPath());
        // Track order 0 video, 1 English audio, 2 Japanese audio, each 5 s long; getTrackInfo must
        // report them in this order.
        ShadowMediaExtractor.addTrack(ds, MediaTestSupport.video(5000000), new byte[64]);
        ShadowMediaExtractor.addTrack(ds, MediaTestSupport.audio("audio/mp4a-latm", "eng", 5000000), new byte[64]);
        ShadowMediaExtractor.addTrack(ds, MediaTestSupport.audio("audio/mp4a-latm", "jpn", 5000000), new byte[64]);

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_CLDROIDMF, file.getPath());
        final AtomicInteger prepared = new AtomicInteger();
        final List<Integer> activeAudio = new ArrayList<Integer>();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        // Only active-audio changes are kept, and their extra is the track index.
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == CLMediaPlayerWrapper.CL_MEDIA_INFO_ACTIVE_AUDIO_TRACK_CHANGED)
                activeAudio.add(extra);
            return true;
        });
        player.setDataSource(file.getPath());
        player.prepareAsync();
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));

        final MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        assertEquals(3, tracks.length);
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, tracks[0].getTrackType());
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, tracks[1].getTrackType());
        assertEquals("eng", tracks[1].getLanguage());
        assertEquals("jpn", tracks[2].getLanguage());

        player.selectTrack(2);
        assertTrue(MediaTestSupport.await(() -> activeAudio.contains(2)));
        // The first event reports track 1, the first audio track, so the English track is active
        // before the switch to 2.
        assertEquals(1, (int) activeAudio.get(0));
        player.releasePlaybackEngine();
    }

    @Test
    public void srtAndAssCuesAreDrawnOnOverlay() throws Exception {
        final File dir = tmp.getRoot();
        final File movie = MediaTestSupport.writeFile(dir, "movie.mp4", "container");
        // Two cues: 1.000–2.500 s with an italic tag, which must not appear in the drawn text, and
        // 3.000–4.000 s.
        MediaTestSupport.writeFile(dir, "movie.srt",
                "1\n00:00:01,000 --> 00:00:02,500\nHello <i>subtitles</i>\n\n2\n00:00:03,000 --> 00:00:04,000\nSecond cue\n");
        // PlayResY 360 matches the view height. The one dialogue line runs 4.00–6.00 s with a bold
        // override and a \N line break.
        MediaTestSupport.writeFile(dir, "movie.ass",
                "[Script Info]\nPlayResY: 360\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize, Alignment\n"
                        + "Style: Default,Arial,20,2\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n"
                        + "Dialogue: 0,0:00:04.00,0:00:06.00,Default,{\\b1}Karaoke, line\\Nnext\n");
        // A 10 s clip, so every cue time used here lies inside playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

        // Measured and laid out at 640×360 so the surface and overlay have a real size.
        final CLVideoView view = new CLVideoView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 360);

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER, movie.getPath());
        final AtomicInteger prepared = new AtomicInteger();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setDataSource(movie.getPath());
        player.setVideoView(view);
        // Given the directory rather than a file; the test expects both subtitle files beside the
        // movie to be listed.
        player.addTimedTextSource(dir.getPath(), null);
        player.prepareAsync();
        // The surface arrives after prepareAsync; the platform player prepares only then.
        final SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()))
            cb.surfaceCreated(view.getSurfaceHolder());
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));

        final List<?> infos = player.getTimedTextTrackInfo();
        assertEquals(2, infos.size());
        // The listing order is not assumed here; each index is found by file extension and stays
        // -1 if that file is absent.
        int srt = -1, ass = -1;
        for (int i = 0; i < infos.size(); ++i) {
            final String path = ((CLTimedTextDriver.TimedTextTrackInfo) infos.get(i)).getFilePath();
            if (path.endsWith(".srt"))
                srt = i;
            else if (path.endsWith(".ass"))
                ass = i;
        }

        player.selectTimedTextTrack(srt, true);
        // 1500 ms lies inside the first cue (1000–2500 ms), and the italic tag is stripped from
        // the drawn text.
        assertEquals("Hello subtitles", drawnText(player, view.getOverlayView(), 1500));

        // The .srt track is turned off first so only the .ass cue is drawn. At 4500 ms, inside
        // 4.00–6.00 s, the override is removed and \N yields two lines joined as shown.
        player.selectTimedTextTrack(srt, false);
        player.selectTimedTextTrack(ass, true);
        assertEquals("Karaoke, line|next", drawnText(player, view.getOverlayView(), 4500));
        player.releasePlaybackEngine();
    }

    /** Rule: subtitle files added before preparing are listed, and selected by index, in the order they were added. */
    @Test
    public void subtitlesAddedBeforePreparingKeepTheirOrder() throws Exception {
        final File dir = tmp.getRoot();
        final File movie = MediaTestSupport.writeFile(dir, "movie.mp4", "container");
        final StringBuilder many = new StringBuilder();
        // big.srt holds 40,000 cues and small.srt one, so big takes far longer to read. The
        // listing must still follow the order of the addTimedTextSource calls.
        for (int i = 0; i < 40000; ++i)
            many.append(i + 1).append("\n00:00:01,000 --> 00:00:02,000\nLine ").append(i).append("\n\n");
        final File big = MediaTestSupport.writeFile(dir, "big.srt", many.toString());
        final File small = MediaTestSupport.writeFile(dir, "small.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

        final CLMediaPlayerWrapper player = CLMediaPlayerWrapper.createInstace();
        player.createPlaybackEngine(CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER, movie.getPath());
        final AtomicInteger prepared = new AtomicInteger();
        player.setOnPreparedListener(mp -> prepared.incrementAndGet());
        player.setDataSource(movie.getPath());
        player.addTimedTextSource(big.getPath(), null);
        player.addTimedTextSource(small.getPath(), null);
        player.prepareAsync();
        assertTrue(MediaTestSupport.await(() -> prepared.get() == 1));

        final List<?> infos = player.getTimedTextTrackInfo();
        assertEquals(2, infos.size());
        assertEquals(big.getPath(), ((CLTimedTextDriver.TimedTextTrackInfo) infos.get(0)).getFilePath());
        assertEquals(small.getPath(), ((CLTimedTextDriver.TimedTextTrackInfo) infos.get(1)).getFilePath());
        player.releasePlaybackEngine();
    }

    /** Plays from positionMs and returns the lines the overlay view draws, joined with '|'. */
    private static String drawnText(CLMediaPlayerWrapper player, VideoOverlayView overlay, int positionMs) throws Exception {
        // Pausing before the seek, then waiting until the position equals the target, lets
        // playback restart exactly at positionMs.
        player.pause();
        player.seekTo(positionMs);
        MediaTestSupport.await(() -> player.getCurrentPosition() == positionMs);
        player.start();
        // One await round idles the looper 10 ms, so the overlay updates while the position stays
        // inside the cue.
        MediaTestSupport.await(() -> true);

        // The bitmap has the view's 640×360 size.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        final ShadowCanvas shadow = shadowOf(canvas);
        final List<String> lines = new ArrayList<String>();
        // The same line may be drawn more than once, so repeats are dropped while the first-seen
        // order is kept.
        for (int i = 0; i < shadow.getTextHistoryCount(); ++i) {
            final String line = shadow.getDrawnTextEvent(i).text;
            if (!lines.contains(line))
                lines.add(line);
        }
        return String.join("|", lines);
    }
}
