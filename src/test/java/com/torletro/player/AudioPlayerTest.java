/*
 * Drives AudioPlayer, fetched from a RecordingPage as its HUFAUDIOPLAYER JavaScript interface,
 * against a real MusicService bound through Robolectric, with ShadowMediaPlayer reporting every
 * source as 60000 ms long. setUp registers the service binding before building the page, so the
 * player's playerControl is connected when a test starts. Tests write placeholder files as songs,
 * call the player, idle the main looper so posted work runs, then check the player's status, the
 * service's MediaPlayer and the calls the page recorded, read back through next.
 */
package com.torletro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.torletro.huf4android.RecordingPage;
import com.torletro.huf4android.StartApp;
import com.torletro.layout.PageType;
import com.torletro.layout.ViewLayoutManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** HUFAUDIOPLAYER with MusicService: two local songs played as the music page plays them. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private RecordingPage page;
    private AudioPlayer player;
    private MusicService service;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String song(String name) throws Exception {
        // Writes 64 zero bytes so the file exists at the path; the shadow player supplies duration
        // and state, so the content is never decoded.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[64]);
        }
        return "file://" + f.getPath() + "*local_device*0*" + f.getPath();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindServices();
        // MediaInfo takes a duration in ms and a preparation delay, so every source is 60000 ms
        // long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.setupService(MusicService.class);
        Intent bind = new Intent(app, MusicService.class);
        // Any bindService call for this intent now connects to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MusicService.class), service.onBind(bind));
        page = Robolectric.buildActivity(RecordingPage.class).setup().get();
        // The page's setup work is posted to the main looper, so it must run before the interface
        // is read.
        idle();
        player = (AudioPlayer) page.getJavaScriptInterface("HUFAUDIOPLAYER");
        assertNotNull(player.playerControl);
    }

    @Test
    public void playsPausesResumesSeeksAndGoesOnToTheNextSong() throws Exception {
        player.setUriList(new String[] {song("a.mp3"), song("b.mp3")});
        assertTrue(player.play(0));
        idle();
        assertEquals("Playing", player.getCurStatus());
        assertEquals(60000, player.getTotalDuration());
        // Playing puts the service in the foreground with notification id 1357 and a notification.
        assertEquals(1357, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        assertTrue(player.pause());
        assertEquals("Paused", player.getCurStatus());
        assertFalse(service.player.isPlaying());
        assertTrue(player.resume());
        assertTrue(service.player.isPlaying());

        // 30000 is half of the 60000 ms duration; once idled, the position is at least that and
        // the page has heard onSeekCompletion.
        assertTrue(player.seek(30000));
        idle();
        assertTrue(player.getCurrentPos() >= 30000);
        assertNotNull(page.next("huf.pal.AudioPlayer.onSeekCompletion"));

        // Simulates the end of the track; afterwards the player reports Stopped and does not start
        // the next song, which has to be asked for with play(1).
        shadowOf(service.player).invokeCompletionListener();
        idle();
        assertArrayEquals(new String[] {"huf.pal.AudioPlayer.onPlayCompletion", "onCompletion"},
                page.next("huf.pal.AudioPlayer.onPlayCompletion"));
        assertEquals("Stopped", player.getCurStatus());
        assertTrue(player.play(1));
        idle();
        assertTrue(player.getPlayingUri().endsWith("b.mp3"));
        assertEquals("Playing", player.getCurStatus());
    }

    @Test
    public void anEntryWithEmptyAccountAndPathStillPlays() throws Exception {
        // Keeping only the URI and appending "*local_device**" leaves both the third and the
        // fourth field empty.
        String uri = song("a.mp3").split("\\*")[0];
        player.setUriList(new String[] {uri + "*local_device**"});
        assertTrue(player.play(0));
        idle();
        assertEquals("Playing", player.getCurStatus());
        assertTrue(player.getPlayingUri().endsWith("a.mp3"));
    }

    @Test
    public void losingAudioFocusPauses() throws Exception {
        player.setUriList(new String[] {song("a.mp3")});
        player.play(0);
        idle();
        // the listener playing registered with the AudioManager hears the loss
        AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
        // The listener is called directly and synchronously, so the pause is checked without
        // idling the looper.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", player.getCurStatus());
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void notificationButtonsAndMediaKeysReachTheMusicPage() throws Exception {
        // the music page registers the receiver of the notification's buttons when it shows
        ((ViewLayoutManager) page.getJavaScriptInterface("HUFLAYOUTMANAGER")).pushView(PageType.MusicPlayer.getName());
        idle();

        // The PendingIntent for command 3 must arrive as onNextButtonClick on the page.
        MediaNotifier.getCommandIntent(3).send();
        idle();
        assertNotNull(page.next("huf.MusicPlayerController.onNextButtonClick"));

        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // the key goes to the receiver the manifest declares for media buttons
        page.sendBroadcast(key);
        idle();
        assertNotNull(page.next("huf.MusicPlayerController.onPreviousButtonClick"));
        // The same intent is reused, with its key event extra replaced by play/pause.
        page.sendBroadcast(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle();
        assertNotNull(page.next("huf.MusicPlayerController.onPlayPauseButtonClick"));
    }
}
