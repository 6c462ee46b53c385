/*
 * Opens VideoPlayerController the way HufPalCore.playVideo does, builds the activity from the
 * intent that call starts, gives its SurfaceView a real surface, and plays a local file. The tests
 * then drive pause, seek, volume, the track menus, the resume point, the ad banner, cloud playback
 * and the DTS purchase. RecordingVideoPlayer queues every JavaScript call the player makes, and
 * tests find events with next or by scanning the queue. ShadowMediaPlayer reports DURATION for
 * every source, and setUp writes a 256-byte holiday.mp4 with a holiday.srt beside it. Each
 * controller that open builds is kept in opened so tearDown can pause, stop and destroy it.
 */
package com.torletro.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inapp.billing.iab.util.BillingHelper;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.Config;
import com.torletro.media.InsufficientLicenseException;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torletro.ads.MediaUriUtil;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.RecordingPage;
import com.torletro.media.video.CLVideoView;
import com.torletro.player.PlayerState;
import com.torletro.player.VideoPlayer;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadService;
import com.torletro.spark.download.LoopbackCloud;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The video player as HUFPALCORE.playVideo starts it and its page drives it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {

    /** The video player with its page's JS calls recorded. */
    public static class RecordingVideoPlayer extends VideoPlayerController {
        /**
         * Each entry is the method name followed by its parameters, in the order the page would
         * receive them.
         */
        final LinkedBlockingQueue<String[]> calls = new LinkedBlockingQueue<>();

        @Override
        public void CallJSFunction(String method, String[] params) {
            List<String> call = new ArrayList<>();
            call.add(method);
            if (params != null) {
                for (String p : params) call.add(p);
            }
            calls.add(call.toArray(new String[0]));
        }

        String[] next(String method) throws InterruptedException {
            // Discards every queued call that does not match on the way, and returns null once 5 s
            // pass with no new call.
            String[] call;
            while ((call = calls.poll(5, TimeUnit.SECONDS)) != null) {
                if (call[0].equals(method)) return call;
            }
            return null;
        }
    }

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, a twenty-minute movie.
     */
    private static final int DURATION = 20 * 60 * 1000;
    private RecordingPage page;
    private File movie;
    /**
     * tearDown destroys these; farSeekWhilePausedLeavesThePlayerResponsive clears the list when a
     * thread stays blocked on the player.
     */
    private final List<ActivityController<RecordingVideoPlayer>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<RecordingVideoPlayer> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper each pass so work posted to the main thread
        // runs. The final check throws AssertionError if the condition is still false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * What the window does on a device: gives the video view's SurfaceView a surface and reports
     * it created (Robolectric's holder has none).
     */
    private static void showSurface(VideoPlayerController player) throws Exception {
        CLVideoView view = player.findViewById(R.id.videoView);
        // The SurfaceView is taken to be the video view's first child.
        SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
        ShadowSurfaceView shadow = shadowOf(surfaceView);
        final Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // The player's callbacks were registered on the old holder, so they are copied to the new
        // one before it replaces the old.
        for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
            holder.addCallback(callback);
        }
        Field field = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
        field.setAccessible(true);
        // ShadowSurfaceView exposes no setter for its holder, so the private field is set by
        // reflection.
        field.set(shadow, holder);
        // Iterates a copy so callbacks that add or remove callbacks during surfaceCreated do not
        // break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every data source reports DURATION with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        page = RecordingPage.launch();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Movies");
        dir.mkdirs();
        movie = new File(dir, "holiday.mp4");
        // 256 zero bytes are enough; playback itself comes from ShadowMediaPlayer.
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write(new byte[256]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "holiday.srt"))) {
            // A one-cue SubRip file named after the movie; the menu test expects it listed as
            // "holiday".
            out.write("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n".getBytes("UTF-8"));
        }
    }

    private RecordingVideoPlayer open() throws Exception {
        String info = "{\"mediaResource\":\"" + movie.getPath() + "\"}";
        // The page param is a JSON object whose mediaResource is the movie path; the player must
        // receive it unchanged as mPageParam.
        page.getHufPalCore().playVideo(info);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(HufHost.VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE, started.requestCode);
        assertEquals(VideoPlayerController.class.getName(), started.intent.getComponent().getClassName());
        // Built as RecordingVideoPlayer from the started intent, so the player's JavaScript calls
        // are recorded.
        ActivityController<RecordingVideoPlayer> controller = Robolectric.buildActivity(RecordingVideoPlayer.class, started.intent).setup();
        opened.add(controller);
        RecordingVideoPlayer player = controller.get();
        assertEquals(info, player.mPageParam);
        // The surface must be created before playVideo, or the player has nothing to render to.
        showSurface(player);
        // The first argument is the movie's directory with a trailing slash.
        player.playVideo(movie.getParent() + "/", movie.getPath());
        waitFor(() -> player.getCurState() == PlayerState.PLAYING);
        return player;
    }

    @Test
    public void opensPlaysPausesSeeksAndSetsTheVolume() throws Exception {
        RecordingVideoPlayer player = open();
        assertNotNull(player.next("huf.pal.VideoPlayer.onPrepared"));
        // The duration comes from the media info set in setUp.
        assertEquals(DURATION, player.getDuration());

        player.pauseVideo();
        waitFor(() -> player.getCurState() == PlayerState.PAUSED);
        player.seekTo(60000);
        // Waits for the seek to land at or past 60000 ms.
        waitFor(() -> player.getPosition() >= 60000);

        player.setVolumeRate(0f);
        // A rate of 0 must bring the reported volume level to 0.
        waitFor(() -> player.getVolumeLevel() == 0);
    }

    @Test
    public void farSeekWhilePausedLeavesThePlayerResponsive() throws Exception {
        RecordingVideoPlayer player = open();
        player.seekTo(60000);
        waitFor(() -> player.getPosition() >= 60000);
        player.pauseVideo();
        waitFor(() -> player.getCurState() == PlayerState.PAUSED);
        // the main looper stays idle, so the engine keeps reporting 60000 and the checker seeks again
        player.player.seekTo(600000);
        Thread.sleep(1500);
        // pauseVideo from another thread blocks while the player's lock is held, so a thread still
        // alive after 3 s means the lock is stuck.
        Thread other = new Thread(() -> player.player.pauseVideo());
        other.start();
        other.join(3000);
        boolean frozen = other.isAlive();
        if (frozen) {
            Field checker = VideoPlayer.class.getDeclaredField("seekCheckThread");
            checker.setAccessible(true);
            ((Thread) checker.get(player.player)).interrupt(); // ends the wait so tearDown can destroy
            other.join(3000);
            if (other.isAlive()) {
                // If the thread is still blocked, tearDown would hang in destroy, so no controller
                // is left for it.
                opened.clear();
            }
        }
        assertFalse("player lock held forever", frozen);
    }

    @Test
    public void menusListTheTracksAndTheSubtitleBesideTheFile() throws Exception {
        // a Matroska container: engine mode 0 (CONFIG_CLMEDIAPLAYER not "0") picks MediaSession, which reads the tracks
        DataSource source = DataSource.toDataSource(movie.getPath());
        // The duration and Matroska mime type are attached to the movie's path, so the metadata
        // retriever reports them.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATION);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/x-matroska");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // MediaFormat durations are in microseconds: 1,200,000 ms × 1000.
        video.setLong(MediaFormat.KEY_DURATION, DURATION * 1000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[64]);
        for (String language : new String[] {"eng", "jpn"}) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
            audio.setLong(MediaFormat.KEY_DURATION, DURATION * 1000L);
            audio.setString(MediaFormat.KEY_LANGUAGE, language);
            // The two audio tracks are added in order eng, jpn, and the radio group must list them
            // in that order.
            ShadowMediaExtractor.addTrack(source, audio, new byte[64]);
        }
        RecordingVideoPlayer player = open();
        // The menu click is given a null View.
        player.clickMenuButton(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[eng, jpn]", radioNames(player.findViewById(R.id.RadioGroupAudioTrack)).toString());
        List<String> names = radioNames(player.findViewById(R.id.RadioGroupSubtitles));
        assertTrue(names.toString(), names.contains("holiday"));
        // Besides the side file, the subtitle group offers a "None" choice.
        assertTrue(names.contains(player.getString(R.string.None)));
    }

    private static List<String> radioNames(RadioGroup group) {
        List<String> names = new ArrayList<>();
        // Only RadioButton children count, so other views in the group are skipped; names keep
        // child order.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                names.add(((RadioButton) group.getChildAt(i)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void resumePointIsSavedOnLeavingAndOfferedWithItsFrameOnTheNextOpen() throws Exception {
        // The frame sits at 600,000 ms, given in microseconds, so capturing at the resume point
        // yields an 8×4 bitmap.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.fromFile(movie),
                600000L * 1000, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        RecordingVideoPlayer first = open();
        first.seekTo(600000);
        waitFor(() -> first.getPosition() >= 600000);
        // Leaving with back saves the resume point and writes the frame capture; the capture
        // appears later, hence the wait.
        first.onBackPressed();
        // The frame file lives in FrameCapture under the storage dir, named from the movie path
        // with a .png suffix.
        File frame = new File(new File(MediaUriUtil.getStorageDir(first), "FrameCapture"),
                MediaUriUtil.getFrameName(new String[] {movie.getPath()}) + ".png");
        waitFor(frame::exists);
        first.finish();

        RecordingVideoPlayer second = open();
        VideoPositionPreferences prefs = (VideoPositionPreferences) second.getJavaScriptInterface("HUFPREFERENCESVIDEO");
        // The resume point is keyed by the path followed by the file size, and holds the 600000 ms
        // reached by the first player.
        assertEquals(600000, prefs.getResumePoint(movie.getPath() + MediaUriUtil.getFileSize(movie.getPath())));
        // "10:00" is the 600000 ms resume point written as minutes and seconds.
        second.showResumePage("10:00", movie.getPath(), "holiday");
        shadowOf(Looper.getMainLooper()).idle();
        View resume = second.findViewById(R.id.view_resume);
        assertEquals(View.VISIBLE, resume.getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.view_resume_frame).getVisibility());
        second.findViewById(R.id.btn_resume).performClick();
        // Pressing resume reports the choice to the page as "true".
        assertArrayEquals(new String[] {"huf.pal.VideoPlayer.onResumePageCallback", "true"},
                second.next("huf.pal.VideoPlayer.onResumePageCallback"));
    }

    /** The banner shows while the product is not activated; closing it hides it for the configured time. */
    @Test
    public void adBannerShowsWhenPausedAndClosingHidesIt() throws Exception {
        RecordingVideoPlayer player = open();
        View banner = player.findViewById(R.id.layout_advertisement);
        player.pauseVideo();
        // The banner appears only after the pause.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        player.findViewById(R.id.btn_close_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        // After the close, showing the controls must not bring the banner back.
        player.showControlsIfAllowed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static Button dialogButton(int index) {
        // Idles first so a dialog posted to the main thread is showing before its buttons are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.layoutButtons);
        return (Button) buttons.getChildAt(index);
    }

    /** Rule: a cloud video's download progress shows on the loading label and is no error to the page. */
    @Test
    @org.robolectric.annotation.Config(shadows = LoopbackCloud.Scanner.class)
    public void cloudVideoDownloadProgressIsNoError() throws Exception {
        // The scanner shadow named in the Config annotation is active for this test.
        LoopbackCloud cloud = LoopbackCloud.start();
        DownloadService service = LoopbackCloud.bindable(DownloadService.class);
        DownloadManager downloads = DownloadManager.getInstance(); // the app holds it bound
        try {
            // A 400 KiB file, 409,600 bytes, placed at the path the http-cld URI below names.
            cloud.putFile("/PDVD/Video/trip.mp4", "Video", new byte[400 * 1024]);
            RecordingVideoPlayer player = open();
            // Clears the calls from the local open so that only those of the cloud playback are
            // checked.
            player.calls.clear();
            player.playVideo("", "http-cld:///PDVD/Video/trip.mp4");
            // Scans the queue without removing anything, unlike next, so the onError check below
            // still sees every call.
            waitFor(() -> player.calls.stream().anyMatch(c -> c[0].equals("huf.pal.VideoPlayer.onPrepared")));
            assertFalse(player.calls.stream().anyMatch(c -> c[0].equals("huf.pal.VideoPlayer.onError")));
            // The loading label reads 100% once the download has finished.
            assertEquals("100%", ((TextView) player.findViewById(R.id.textPercent)).getText().toString());
        } finally {
            // Released in the reverse order of setup: the manager, then the service, then the
            // cloud.
            downloads.release();
            service.onDestroy();
            cloud.stop();
        }
    }

    /** A DTS track, the purchase against the store stand-in, and the file after the item is owned. */
    @Test
    public void dtsTrackGoesToThePurchaseAndOpensOnceOwned() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Registers a service for the billing bind intent, so the bind resolves to the store
        // package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, store);

        RecordingVideoPlayer player = open();
        VideoPositionPreferences prefs = (VideoPositionPreferences) player.getJavaScriptInterface("HUFPREFERENCESVIDEO");
        // Reports error 5204 with the DTS decoder component's ordinal as the extra value, which
        // leads to the DTS dialog.
        player.player.onError(CLMediaPlayerWrapper.getInstace(), 5204, InsufficientLicenseException.Component.DECODER_DTS.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(player.getString(R.string.DTS_Audio), title.getText().toString());

        // Button 1 is pressed before the item is owned; the DTS dialog stays and DTS stays off.
        dialogButton(1).performClick();
        assertEquals(player.getString(R.string.DTS_Audio),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertFalse(prefs.isDTSEnable());

        // Once dts_decoder is owned, the same button enables DTS, shows the purchased message and
        // prepares the file again.
        BillingHelper.markOwned("dts_decoder");
        player.calls.clear();
        dialogButton(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.isDTSEnable());
        assertEquals(player.getString(R.string.item_purchased),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // The reopened file is prepared, and the player ends up playing with DTS available.
        waitFor(() -> player.calls.stream().anyMatch(c -> c[0].equals("huf.pal.VideoPlayer.onPrepared")));
        assertTrue(Config.HAVE_DTS);
        assertEquals(PlayerState.PLAYING, player.getCurState());
    }
}
