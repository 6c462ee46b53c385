package com.torletro.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.cache.CloudCacheManager;
import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudManager;

import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, JavaScriptBridge {
    static final String TAG = AudioPlayer.class.getSimpleName();
    HufHost host = null;
    /**
     * Changed only through setStatus, to one of Stopped, Preparing, Prepared to start, Playing or
     * Paused.
     */
    String status = "Stopped";
    private AudioManager audioManager;
    private boolean initialized = false;
    private CopyOnWriteArrayList uriList;
    private int currentIndex;
    private boolean loading;
    private boolean ready;
    /**
     * Once true, each on... notification to the page is suppressed and the position task stops
     * reporting.
     */
    boolean released = false;
    /**
     * prepared is set by onPrepared and gates seek, getTotalDuration and getCurrentPos; preparing
     * is true from prepareSource until onPrepared.
     */
    boolean prepared = false;
    boolean preparing = false;
    boolean cancelPlayback = false;
    private Timer positionTimer = null;
    /**
     * Period for position notifications in milliseconds; 0 means disabled, otherwise it is at
     * least 500.
     */
    private int positionIntervalMs;
    private CommandReceiver receiver;
    private Intent pauseIntent;
    /**
     * Target of the last seek on an http source; onBufferingUpdate restarts the position timer
     * once playback reaches it.
     */
    int seekPosition;
    /**
     * Last reported position and the wall-clock time it was taken, used by PositionTimerTask to
     * estimate a position when the player reports 0.
     */
    int lastPosition;
    boolean buffering;
    boolean seeking;
    long lastTimeMillis;
    /**
     * Token of the latest cloud URL request; DownloadUrlCallback ignores results whose token is no
     * longer this one.
     */
    AtomicReference pendingToken;
    private ServiceConnection serviceConnection;
    PlaybackCallback callback;
    /**
     * Remote control of the service-side player; null until the service connects, and after it
     * disconnects or release runs.
     */
    PlayerControl playerControl;

    public AudioPlayer(HufHost hufHost) {
        positionIntervalMs = 0;
        pauseIntent = null;
        seekPosition = 0;
        lastPosition = 0;
        buffering = false;
        seeking = false;
        lastTimeMillis = 0L;
        pendingToken = new AtomicReference();
        playerControl = null;
        serviceConnection = new PlayerServiceConnection(this);
        callback = new AudioPlaybackCallback(this);
        host = hufHost;
        this.uriList = new CopyOnWriteArrayList();
        // -1 means there is no current entry.
        this.currentIndex = -1;
        this.loading = false;
        this.ready = false;
        this.audioManager = ((AudioManager) hufHost.getSystemService(Context.AUDIO_SERVICE));
        // Broadcast sent before playback starts so that other players pause; the receiver
        // registered below listens for the same action, which is why each send is preceded by
        // ignoreNextPause.
        this.pauseIntent = new Intent("com.android.music.musicservicecommand");
        this.pauseIntent.putExtra("command", "pause");
        this.receiver = new CommandReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.musicservicecommand");
        host.registerReceiver(this.receiver, filter);
        Context context = App.getContext();
        // Without an application context the service is never bound, so playerControl stays null
        // and play fails.
        if (context != null) {
            context.bindService(new Intent(context, MusicService.class), this.serviceConnection, 1);
        }
    }

    @Override
    public void release() {
        // stop runs before released is set so the final Stopped status still reaches the page;
        // reset runs after it, so the index change to -1 is not reported.
        stop();
        host.unregisterReceiver(this.receiver);
        this.released = true;
        disableNotifiyPlayingPosTimer();
        reset();
        Context context = App.getContext();
        if (context != null) {
            context.unbindService(this.serviceConnection);
            this.playerControl = null;
            this.serviceConnection = null;
        }
    }

    /**
     * Always reports the error as handled by returning true.
     */
    final boolean handleError(int what, int extra) {
        LogHelper.logMessage("d", TAG, "onError: what= " + what + " extra=" + extra);
        reportFailure("Playback fail");
        return true;
    }

    void reportFailure(String message) {
        cancelPositionTimer();
        onPlaybackError(message);
        // Only a failure during preparation forces Stopped here, because stop below changes the
        // status only when it is Playing or Paused.
        if (this.preparing) {
            setStatus("Stopped");
        }
        stop();
        this.prepared = false;
    }

    public void onPrepareNotify(String event) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = event;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPrepareNotify", args);
        }
    }

    public void onPlayCompletion(String event) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = event;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPlayCompletion", args);
        }
    }

    public void onSeekCompletion(String event) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = event;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onSeekCompletion", args);
        }
    }

    public void onStatusChange(String status) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = status;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onStatusChange", args);
        }
    }

    public void onPlayIndexChange(int index) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = String.valueOf(index);
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPlayIndexChange", args);
        }
    }

    public void onPlaybackError(String message) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = message;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPlaybackError", args);
        }
    }

    public void onVolumeChange(float rate) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = String.valueOf(rate);
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onVolumeChange", args);
        }
    }

    public void onMuteChange(boolean muted) {
        if (!this.released) {
            String[] args = new String[1];
            args[0] = String.valueOf(muted);
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onMuteChange", args);
        }
    }

    @JavascriptInterface
    public void enableNotifiyPlayingPosTimer(int intervalMs) {
        // Clamps short periods: 200 becomes 500, while 1000 stays 1000.
        this.positionIntervalMs = (intervalMs < 500 ? 500 : intervalMs);
        startPositionTimer();
    }

    @JavascriptInterface
    public void disableNotifiyPlayingPosTimer() {
        this.positionIntervalMs = 0;
        cancelPositionTimer();
    }

    final void startPositionTimer() {
        // Does nothing while a timer exists, while notifications are disabled, or unless the
        // status is Playing; callers such as onPrepared and resume set Playing first.
        if ((this.positionTimer == null) && (this.positionIntervalMs != 0) && (isPlaying())) {
            this.lastTimeMillis = System.currentTimeMillis();
            this.positionTimer = new Timer("AudioPlayer NotifiyPlayingPosTimer");
            // The first run is immediate, then it repeats every positionIntervalMs on the timer's
            // own thread.
            this.positionTimer.schedule(new PositionTimerTask(this), 0L, this.positionIntervalMs);
        }
    }

    final void cancelPositionTimer() {
        if (this.positionTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the reference is dropped and
            // startPositionTimer creates a new one.
            this.positionTimer.cancel();
            this.positionTimer = null;
        }
    }

    private int setCurrentIndex(int index) {
        int oldIndex = this.currentIndex;
        // Any index outside the list, including -1, maps to -1; the page hears onPlayIndexChange
        // only when the value actually changes.
        if ((index >= 0) && (index < this.uriList.size())) {
            this.currentIndex = index;
        } else {
            this.currentIndex = -1;
        }
        if (oldIndex != this.currentIndex) {
            onPlayIndexChange(this.currentIndex);
        }
        return this.currentIndex;
    }

    String setStatus(String status) {
        String oldStatus = this.status;
        this.status = status;
        if (oldStatus != this.status) {
            onStatusChange(this.status);
        }
        return this.status;
    }

    /** Each entry has the form "uri*type*accountId*path". */
    @JavascriptInterface
    public void setUriList(String[] entries) {
        // Replaces the whole list: any running playback stops and the index returns to -1 first.
        reset();
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            if (!"".equals(entry)) {
                // The -1 limit keeps trailing empty fields, so a*b*c* yields four fields with an
                // empty path; an entry with fewer than three asterisks throws
                // ArrayIndexOutOfBoundsException.
                String[] fields = entry.split("\\*", -1);
                String uri = fields[0];
                String type = fields[1];
                String accountId = fields[2];
                String path = fields[3];
                MediaItem item = new MediaItem(uri, accountId, type, path);
                this.uriList.add(item);
                // The first item added makes index 0 current, which notifies the page once.
                if (this.currentIndex == -1) {
                    setCurrentIndex(0);
                }
            }
        }
        if (!this.uriList.isEmpty()) {
            setCurrentIndex(0);
        }
    }

    private boolean reset() {
        if (isRunning()) {
            stop();
        }
        setCurrentIndex(-1);
        this.uriList.clear();
        return true;
    }

    private String resolveUri(int index) {
        // Returns an empty string for an index outside the list, which play treats as nothing to
        // play.
        String uri = "";
        if ((index >= 0) && (index < this.uriList.size())) {
            MediaItem item = (MediaItem) this.uriList.get(index);
            // Cloud device items use a cached URL when CloudCacheManager returns one, and
            // otherwise the stored URI.
            if (item.type.equals("cloud_device")) {
                String url = CloudCacheManager.getUrl(this.host, item.accountId, item.path);
                uri = url == null ? item.uri : url;
            } else {
                uri = item.uri;
            }
        }
        return uri;
    }

    @JavascriptInterface
    public String getPlayingUri() {
        return resolveUri(this.currentIndex);
    }

    @JavascriptInterface
    public String getCurStatus() {
        return this.status;
    }

    @JavascriptInterface
    public boolean isRunning() {
        return (this.status == "Playing") || (this.status == "Paused");
    }

    private boolean isPlaying() {
        return this.status == "Playing";
    }

    private void sendPauseBroadcast() {
        Log.v(TAG, "sendPauseBroadcast()");
        this.host.sendBroadcast(this.pauseIntent);
        // Requests focus on the music stream for an indefinite duration.
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @JavascriptInterface
    public boolean play() {
        return play(this.currentIndex);
    }

    @JavascriptInterface
    public boolean play(int index) {
        boolean started = false;
        this.buffering = false;
        this.seeking = false;
        String uri;
        // Rejected while Playing or Paused, so the caller must stop first.
        if ((!this.uriList.isEmpty()) && (!isRunning())) {
            uri = resolveUri(index);
            if (uri != "") {
                boolean ok = true;
                // Counts this player's own pause broadcast so that CommandReceiver does not pause
                // this player in response to it.
                this.receiver.ignoreNextPause();
                sendPauseBroadcast();
                setStatus("Stopped");
                try {
                    LogHelper.logMessage("d", TAG, "play() uri = " + uri);
                    // initPlayer replaces any previous service-side MediaPlayer; if playerControl
                    // is still null, the resulting exception makes play fail through
                    // reportFailure.
                    this.playerControl.initPlayer();
                    this.prepared = false;
                    this.cancelPlayback = false;
                    CloudManager cloudManager;
                    if (uri.startsWith("http-cld://")) {
                        // The token identifies this request so late results of older requests are ignored.
                        String token = MediaUriUtil.createToken(new String[]{String.valueOf(System.currentTimeMillis())});
                        this.pendingToken.set(token);
                        cloudManager = CloudManager.getInstance((Context) this.host);
                        cloudManager.getDownloadUrl(uri.substring(11), new DownloadUrlCallback(this, token, cloudManager));
                    } else {
                        prepareSource(Uri.parse(uri));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.logMessage("e", TAG, e.getLocalizedMessage());
                    ok = false;
                }
                // The index becomes current whether or not starting succeeded.
                setCurrentIndex(index);
                if (!ok) {
                    reportFailure("Playback fail");
                }
                // true means preparation was requested, not that audio is playing; the Playing
                // status arrives later through onPrepared.
                started = ok;
            }
        }
        return started;
    }

    void prepareSource(Uri uri) {
        try {
            // Set before setDataSource so that a failure routed through handleError and
            // reportFailure still sees the preparing state.
            this.preparing = true;
            this.playerControl.setDataSource(uri);
            setStatus("Preparing");
        } catch (Exception e) {
            Log.e(TAG, "Failed to setDataSource or to prepare: " + uri.toString(), e);
            this.prepared = false;
            setStatus("Stopped");
            handleError(1, 0);
        }
    }

    @JavascriptInterface
    public boolean pause() {
        boolean accepted = false;
        // Acts only while Playing; the status becomes Paused even if the service call throws.
        if ((!this.uriList.isEmpty()) && (isPlaying())) {
            accepted = true;
            cancelPositionTimer();
            try {
                this.playerControl.pause();
                // false keeps the notification visible while paused.
                stopForeground(false);
            } catch (Exception e) {
                Log.e(TAG, "pause", e);
            }
            setStatus("Paused");
        }
        return accepted;
    }

    @JavascriptInterface
    public boolean resume() {
        boolean accepted = false;
        // Resumes by starting the service-side player again; like play, it first pauses other
        // players and counts its own broadcast.
        if ((!this.uriList.isEmpty()) && (this.status == "Paused")) {
            accepted = true;
            this.receiver.ignoreNextPause();
            sendPauseBroadcast();
            startForeground();
            setStatus("Playing");
            startPositionTimer();
        }
        return accepted;
    }

    @JavascriptInterface
    public boolean stop() {
        boolean accepted = false;
        // The foreground state is dropped even when nothing is running; the notification is
        // removed unless setKeepNotification(true) was called.
        stopNotificationForground();
        if ((!this.uriList.isEmpty()) && (isRunning())) {
            accepted = true;
            cancelPositionTimer();
            stopPlayer();
            setStatus("Stopped");
        }
        return accepted;
    }

    @JavascriptInterface
    public void stopNotificationForground() {
        stopForeground(!MediaNotifier.active);
    }

    @JavascriptInterface
    public boolean seek(int position) {
        boolean accepted = false;
        // Requires a prepared source that is not still preparing, and 0 <= position < duration;
        // with a 60000 ms track, 59999 is accepted and 60000 is rejected.
        if ((this.status != "Stopped") && (!this.preparing) && (this.prepared) && (position >= 0) && (position < getTotalDuration())) {
            accepted = true;
            // For http sources, position notifications stop until playback reaches the target, as
            // handled in onBufferingUpdate.
            if (getPlayingUri().startsWith("http")) {
                this.seekPosition = position;
                cancelPositionTimer();
            }
            this.seeking = true;
            seekTo(position);
        }
        return accepted;
    }

    @JavascriptInterface
    public int getTotalDuration() {
        // Returns 0 until onPrepared has run.
        return !this.prepared ? 0 : queryDuration();
    }

    @JavascriptInterface
    public int getCurrentPos() {
        int position = 0;
        if (this.prepared) {
            try {
                position = this.playerControl.getCurrentPosition();
            } catch (Exception e) {
                Log.e(TAG, "getCurrentPosition", e);
            }
        }
        return position;
    }

    @JavascriptInterface
    public void setVolumeRate(int rate) {
        setVolumeRate((float) rate);
    }

    @JavascriptInterface
    public void setVolumeRate(double rate) {
        setVolumeRate((float) rate);
    }

    @JavascriptInterface
    public void setVolumeRate(float rate) {
        if (rate < 0.0F) {
            rate = 0.0F;
        } else if (rate > 1.0F) {
            rate = 1.0F;
        }
        // Example: rate 0.5 with a maximum of 15 gives a target of 7 (7.5 truncated); from a
        // volume of 10, the loop lowers it in three single steps.
        int target = (int) (rate * this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int current = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int direction = target > current ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        for (int i = 0; i < Math.abs(target - current); i++) {
            this.audioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
        }
        // The page receives the clamped rate, not the resulting step level.
        onVolumeChange(rate);
    }

    @JavascriptInterface
    public int getVolumeLevel() {
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getMaxVolumeLevel() {
        return this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public boolean setCancelPlayback(boolean cancel) {
        // Read by onPrepared: when true, a source that finishes preparing is stopped instead of
        // played.
        this.cancelPlayback = cancel;
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient focus losses both pause; regaining focus does not resume
        // playback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS");
                if (isPlaying()) {
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT");
                if (isPlaying()) {
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "AudioManager AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AudioManager AUDIOFOCUS_GAIN");
                break;
        }
    }

    private int queryDuration() {
        int duration = 0;
        try {
            duration = this.playerControl.getDuration();
        } catch (Exception e) {
            Log.e(TAG, "getDuration", e);
        }
        return duration;
    }

    /**
     * Starts playback, then puts the service in the foreground with the media notification;
     * exceptions are only logged.
     */
    final void startForeground() {
        try {
            this.playerControl.start();
            Log.v(TAG, "startForeground");
            try {
                // A failure in the notification step is logged without undoing the start above.
                this.playerControl.startForegroundNotification(1357, MediaNotifier.getNotification(this.host));
            } catch (Exception e) {
                Log.e(TAG, "startForeground", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "start", e);
        }
    }

    @JavascriptInterface
    public void setKeepNotification(boolean keep) {
        MediaNotifier.active = keep;
    }

    /**
     * Service exceptions are logged rather than rethrown, here and in seekTo and stopForeground,
     * so callers go on with their status changes.
     */
    final void stopPlayer() {
        try {
            this.playerControl.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop", e);
        }
    }

    final void seekTo(int position) {
        try {
            this.playerControl.seekTo(position);
        } catch (Exception e) {
            Log.e(TAG, "seekTo", e);
        }
    }

    private void stopForeground(boolean removeNotification) {
        Log.v(TAG, "stopForeground " + removeNotification);
        try {
            this.playerControl.stopForegroundNotification(removeNotification);
        } catch (Exception e) {
            Log.e(TAG, "stopForeground", e);
        }
    }
}
