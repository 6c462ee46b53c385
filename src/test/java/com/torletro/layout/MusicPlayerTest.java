/*
 * Opens the music player page and pushes one track's details, a progress fraction and a position
 * text through the HUFMUSICPLAYERCONTROLLER bridge. It checks that the page's views and the media
 * notification show them. It then clicks the three transport buttons and waits for the matching
 * huf.MusicPlayerController callbacks on the page's queue.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.MediaNotifier;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The music player page shows what the music bridge pushes, and its buttons reach it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * Prefix of the JS functions the player buttons call.
     */
    private static final String JS = "huf.MusicPlayerController";

    private static String text(PagesTestSupport app, int id) {
        return ((TextView) app.view(PageType.MusicPlayer).findViewById(id)).getText().toString();
    }

    @Test
    public void trackProgressAndControls() throws Exception {
        PagesTestSupport app = new PagesTestSupport();
        app.vlm.pushView(PageType.MusicPlayer.getName());
        PagesTestSupport.idle();
        MusicPlayerPage music = (MusicPlayerPage) app.page.getJavaScriptInterface("HUFMUSICPLAYERCONTROLLER");

        // Title, album and artist in that order land in the views checked below; the first
        // argument is "0" and the last two are empty.
        music.setPlayitemInfo("0", "Song", "Album", "Artist", "", "");
        // Progress is a fraction string: "0.5" must end as 50 on the seek bar.
        music.setPlayingProgress("0.5");
        music.setCurrentPositionText("1:05");
        // The setters post their view updates, so idling applies them before the checks.
        PagesTestSupport.idle();
        assertEquals("Song", text(app, R.id.textViewTitle));
        assertEquals("Artist", text(app, R.id.textViewArtist));
        assertEquals("Album", text(app, R.id.textViewAlbum));
        assertEquals("1:05", text(app, R.id.textViewCurrent));
        assertEquals(50, ((SeekBar) app.view(PageType.MusicPlayer).findViewById(R.id.seekBar)).getProgress());
        // The notification's ticker must carry the title as well, so the bridge updates the
        // notification too; String.valueOf turns a null ticker into "null" and fails clearly.
        assertEquals("Song", String.valueOf(MediaNotifier.getNotification(app.page).tickerText));

        app.click(PageType.MusicPlayer, R.id.btnMusicPlayPause);
        assertNotNull(app.page.next(JS + ".onPlayPauseButtonClick"));
        app.click(PageType.MusicPlayer, R.id.btnMusicNext);
        assertNotNull(app.page.next(JS + ".onNextButtonClick"));
        app.click(PageType.MusicPlayer, R.id.btnMusicPrevious);
        assertNotNull(app.page.next(JS + ".onPreviousButtonClick"));
    }
}
