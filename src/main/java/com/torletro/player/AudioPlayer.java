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

/**
 * JavaScript-facing audio player backed by MusicService; status is one of "Stopped", "Preparing",
 * "Prepared to start", "Playing", "Paused", compared by identity, so only these literal constants
 * may be assigned.
 */
public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, JavaScriptBridge {
    static final String TAG = AudioPlayer.class.getSimpleName();
    HufHost host = null;
    String status = "Stopped";
    private AudioManager audioManager;
    private boolean initialized = false;
    private CopyOnWriteArrayList uriList;
    private int currentIndex;
    private boolean loading;
    private boolean ready;
    boolean released = false;
    boolean prepared = false;
    boolean preparing = false;
    boolean cancelPlayback = false;
    private Timer positionTimer = null;
    private int positionIntervalMs;
    private CommandReceiver receiver;
    private Intent pauseIntent;
    int seekPosition;
    int lastPosition;
    boolean buffering;
    boolean seeking;
    long lastTimeMillis;
    AtomicReference pendingToken;
    private ServiceConnection serviceConnection;
    PlaybackCallback callback;
    PlayerControl playerControl;

    public AudioPlayer(HufHost paramHufHost) {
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
        host = paramHufHost;
        this.uriList = new CopyOnWriteArrayList();
        // -1 means no current item; setCurrentIndex keeps it either -1 or a valid list index.
        this.currentIndex = -1;
        this.loading = false;
        this.ready = false;
        this.audioManager = ((AudioManager) paramHufHost.getSystemService(Context.AUDIO_SERVICE));
        this.pauseIntent = new Intent("com.android.music.musicservicecommand");
        this.pauseIntent.putExtra("command", "pause");
        this.receiver = new CommandReceiver(this);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.android.music.musicservicecommand");
        host.registerReceiver(this.receiver, localIntentFilter);
        Context localContext = App.getContext();
        if (localContext != null) {
            // playerControl stays null until the connection callback runs, so calls made before
            // then throw and are caught by the callers.
            localContext.bindService(new Intent(localContext, MusicService.class), this.serviceConnection, 1);
        }
    }

    @Override
    public void release() {
        // Stop before marking released, so the final status change still reaches JavaScript.
        stop();
        host.unregisterReceiver(this.receiver);
        this.released = true;
        disableNotifiyPlayingPosTimer();
        reset();
        Context localContext = App.getContext();
        if (localContext != null) {
            localContext.unbindService(this.serviceConnection);
            // The connection is dropped only when a context exists; otherwise it stays bound.
            this.playerControl = null;
            this.serviceConnection = null;
        }
    }

    final boolean handleError(int paramInt1, int paramInt2) {
        LogHelper.logMessage("d", TAG, "onError: what= " + paramInt1 + " extra=" + paramInt2);
        reportFailure("Playback fail");
        return true;
    }

    void reportFailure(String paramString) {
        // Failure path: timer, error callback, status, then player stop; prepared is cleared last
        // so no seek follows.
        cancelPositionTimer();
        onPlaybackError(paramString);
        if (this.preparing) {
            setStatus("Stopped");
        }
        stop();
        this.prepared = false;
    }

    public void onPrepareNotify(String paramString) {
        // Once released, no events are forwarded to JavaScript; the same guard applies to every
        // notifier below.
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = paramString;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPrepareNotify", arrayOfString);
        }
    }

    public void onPlayCompletion(String paramString) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = paramString;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPlayCompletion", arrayOfString);
        }
    }

    public void onSeekCompletion(String paramString) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = paramString;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onSeekCompletion", arrayOfString);
        }
    }

    public void onStatusChange(String paramString) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = paramString;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onStatusChange", arrayOfString);
        }
    }

    public void onPlayIndexChange(int paramInt) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = String.valueOf(paramInt);
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPlayIndexChange", arrayOfString);
        }
    }

    public void onPlaybackError(String paramString) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = paramString;
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onPlaybackError", arrayOfString);
        }
    }

    public void onVolumeChange(float paramFloat) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = String.valueOf(paramFloat);
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onVolumeChange", arrayOfString);
        }
    }

    public void onMuteChange(boolean paramBoolean) {
        if (!this.released) {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = String.valueOf(paramBoolean);
            HufHost.callJSFunction(this.host, "huf.pal.AudioPlayer.onMuteChange", arrayOfString);
        }
    }

    @JavascriptInterface
    public void enableNotifiyPlayingPosTimer(int paramInt) {
        // Intervals below 500 ms are raised to 500; 0 is reserved to mean disabled.
        this.positionIntervalMs = (paramInt < 500 ? 500 : paramInt);
        startPositionTimer();
    }

    @JavascriptInterface
    public void disableNotifiyPlayingPosTimer() {
        this.positionIntervalMs = 0;
        cancelPositionTimer();
    }

    final void startPositionTimer() {
        // Runs only while playing; pause and failure cancel it and resume or onPrepared start it
        // again.
        if ((this.positionTimer == null) && (this.positionIntervalMs != 0) && (isPlaying())) {
            this.lastTimeMillis = System.currentTimeMillis();
            this.positionTimer = new Timer("AudioPlayer NotifiyPlayingPosTimer");
            this.positionTimer.schedule(new PositionTimerTask(this), 0L, this.positionIntervalMs);
        }
    }

    final void cancelPositionTimer() {
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
            this.positionTimer = null;
        }
    }

    private int setCurrentIndex(int paramInt) {
        int i = this.currentIndex;
        if ((paramInt >= 0) && (paramInt < this.uriList.size())) {
            this.currentIndex = paramInt;
        } else {
            this.currentIndex = -1;
        }
        // JavaScript is told only on a real change, e.g. setting 0 twice notifies once.
        if (i != this.currentIndex) {
            onPlayIndexChange(this.currentIndex);
        }
        return this.currentIndex;
    }

    String setStatus(String paramString) {
        String str = this.status;
        this.status = paramString;
        // Identity comparison is enough because only string constants are ever stored.
        if (str != this.status) {
            onStatusChange(this.status);
        }
        return this.status;
    }

    /** Each entry has the form "uri*type*accountId*path". */
    @JavascriptInterface
    public void setUriList(String[] paramArrayOfString) {
        // Replacing the list first stops playback and sets the index to -1.
        reset();
        for (int i = 0; i < paramArrayOfString.length; i++) {
            String str1 = paramArrayOfString[i];
            if (!"".equals(str1)) {
                // An entry with fewer than four fields throws ArrayIndexOutOfBoundsException;
                // empty strings are skipped.
                String[] arrayOfString = str1.split("\\*", -1);
                String str2 = arrayOfString[0];
                String str3 = arrayOfString[1];
                String str4 = arrayOfString[2];
                String str5 = arrayOfString[3];
                // Arguments are passed as uri, accountId, type, path to match the MediaItem
                // constructor order.
                MediaItem localMediaItem = new MediaItem(str2, str4, str3, str5);
                this.uriList.add(localMediaItem);
                if (this.currentIndex == -1) {
                    setCurrentIndex(0);
                }
            }
        }
        // Ensures the index starts at the first item after loading.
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

    /**
     * Returns "" for an out-of-range index; callers compare against that literal to detect no URI.
     */
    private String resolveUri(int paramInt) {
        String str = "";
        if ((paramInt >= 0) && (paramInt < this.uriList.size())) {
            MediaItem localMediaItem = (MediaItem) this.uriList.get(paramInt);
            if (localMediaItem.type.equals("cloud_device")) {
                String localObject = CloudCacheManager.getUrl(this.host, localMediaItem.accountId, localMediaItem.path);
                // Falls back to the stored uri when the cache has no URL for this cloud item.
                str = localObject == null ? localMediaItem.uri : localObject;
            } else {
                str = localMediaItem.uri;
            }
        }
        return str;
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
    public boolean play(int paramInt) {
        boolean bool1 = false;
        this.buffering = false;
        this.seeking = false;
        String localObject;
        // A play request while playing or paused is refused; stop first to switch tracks.
        if ((!this.uriList.isEmpty()) && (!isRunning())) {
            localObject = resolveUri(paramInt);
            if (localObject != "") {
                boolean bool2 = true;
                // The broadcast below would otherwise make this player pause itself.
                this.receiver.ignoreNextPause();
                sendPauseBroadcast();
                setStatus("Stopped");
                try {
                    LogHelper.logMessage("d", TAG, "play() uri = " + localObject);
                    this.playerControl.initPlayer();
                    this.prepared = false;
                    this.cancelPlayback = false;
                    CloudManager localCloudManager;
                    if (localObject.startsWith("http-cld://")) {
                        // The token identifies this request so late results of older requests are ignored.
                        String str1 = MediaUriUtil.createToken(new String[]{String.valueOf(System.currentTimeMillis())});
                        this.pendingToken.set(str1);
                        localCloudManager = CloudManager.getInstance((Context) this.host);
                        localCloudManager.getDownloadUrl(localObject.substring(11), new DownloadUrlCallback(this, str1, localCloudManager));
                    } else {
                        prepareSource(Uri.parse(localObject));
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                    LogHelper.logMessage("e", TAG, localException.getLocalizedMessage());
                    bool2 = false;
                }
                // The index is updated even on failure, so JavaScript sees which item failed.
                setCurrentIndex(paramInt);
                if (!bool2) {
                    reportFailure("Playback fail");
                }
                bool1 = bool2;
            }
        }
        return bool1;
    }

    void prepareSource(Uri paramUri) {
        try {
            this.preparing = true;
            this.playerControl.setDataSource(paramUri);
            // Status becomes "Preparing" only after setDataSource succeeded.
            setStatus("Preparing");
        } catch (Exception localException) {
            Log.e(TAG, "Failed to setDataSource or to prepare: " + paramUri.toString(), localException);
            this.prepared = false;
            setStatus("Stopped");
            handleError(1, 0);
        }
    }

    @JavascriptInterface
    public boolean pause() {
        boolean bool = false;
        if ((!this.uriList.isEmpty()) && (isPlaying())) {
            bool = true;
            cancelPositionTimer();
            try {
                this.playerControl.pause();
                stopForeground(false);
            } catch (Exception localException) {
                Log.e(TAG, "pause", localException);
            }
            setStatus("Paused");
        }
        return bool;
    }

    @JavascriptInterface
    public boolean resume() {
        boolean bool = false;
        // Only a paused player can resume; start is called inside startForeground.
        if ((!this.uriList.isEmpty()) && (this.status == "Paused")) {
            bool = true;
            this.receiver.ignoreNextPause();
            sendPauseBroadcast();
            startForeground();
            setStatus("Playing");
            startPositionTimer();
        }
        return bool;
    }

    @JavascriptInterface
    public boolean stop() {
        boolean bool = false;
        // Runs even when nothing is playing so a leftover notification is cleared.
        stopNotificationForground();
        if ((!this.uriList.isEmpty()) && (isRunning())) {
            bool = true;
            cancelPositionTimer();
            stopPlayer();
            setStatus("Stopped");
        }
        return bool;
    }

    @JavascriptInterface
    public void stopNotificationForground() {
        // The notification is kept when MediaNotifier.active is set.
        stopForeground(!MediaNotifier.active);
    }

    @JavascriptInterface
    public boolean seek(int paramInt) {
        boolean bool = false;
        // Seeking needs a prepared, non-stopped player and a position within the duration.
        if ((this.status != "Stopped") && (!this.preparing) && (this.prepared) && (paramInt >= 0) && (paramInt < getTotalDuration())) {
            bool = true;
            if (getPlayingUri().startsWith("http")) {
                // For streamed sources the position timer stays off until buffering passes this
                // position.
                this.seekPosition = paramInt;
                cancelPositionTimer();
            }
            this.seeking = true;
            seekTo(paramInt);
        }
        return bool;
    }

    @JavascriptInterface
    public int getTotalDuration() {
        return !this.prepared ? 0 : queryDuration();
    }

    @JavascriptInterface
    public int getCurrentPos() {
        int i = 0;
        if (this.prepared) {
            try {
                i = this.playerControl.getCurrentPosition();
            } catch (Exception localException) {
                Log.e(TAG, "getCurrentPosition", localException);
            }
        }
        return i;
    }

    @JavascriptInterface
    public void setVolumeRate(int paramInt) {
        setVolumeRate((float) paramInt);
    }

    @JavascriptInterface
    public void setVolumeRate(double paramDouble) {
        setVolumeRate((float) paramDouble);
    }

    @JavascriptInterface
    public void setVolumeRate(float paramFloat) {
        if (paramFloat < 0.0F) {
            paramFloat = 0.0F;
        } else if (paramFloat > 1.0F) {
            paramFloat = 1.0F;
        }
        // Example: rate 0.5 with a maximum of 15 gives target 7; the volume moves one step per
        // call until it gets there.
        int i = (int) (paramFloat * this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int j = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // When target equals current, the loop runs zero times.
        int k = i > j ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        for (int m = 0; m < Math.abs(i - j); m++) {
            this.audioManager.adjustSuggestedStreamVolume(k, AudioManager.STREAM_MUSIC, 0);
        }
        onVolumeChange(paramFloat);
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
    public boolean setCancelPlayback(boolean paramBoolean) {
        this.cancelPlayback = paramBoolean;
        return true;
    }

    @Override
    public void onAudioFocusChange(int paramInt) {
        switch (paramInt) {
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
        int i = 0;
        try {
            i = this.playerControl.getDuration();
        } catch (Exception localException) {
            Log.e(TAG, "getDuration", localException);
        }
        return i;
    }

    final void startForeground() {
        try {
            this.playerControl.start();
            Log.v(TAG, "startForeground");
            try {
                // 1357 is the notification id; start failures skip the notification entirely.
                this.playerControl.startForegroundNotification(1357, MediaNotifier.getNotification(this.host));
            } catch (Exception localException1) {
                Log.e(TAG, "startForeground", localException1);
            }
        } catch (Exception localException2) {
            Log.e(TAG, "start", localException2);
        }
    }

    @JavascriptInterface
    public void setKeepNotification(boolean paramBoolean) {
        MediaNotifier.active = paramBoolean;
    }

    final void stopPlayer() {
        try {
            this.playerControl.stop();
        } catch (Exception localException) {
            Log.e(TAG, "stop", localException);
        }
    }

    final void seekTo(int paramInt) {
        try {
            this.playerControl.seekTo(paramInt);
        } catch (Exception localException) {
            Log.e(TAG, "seekTo", localException);
        }
    }

    private void stopForeground(boolean paramBoolean) {
        Log.v(TAG, "stopForeground " + paramBoolean);
        try {
            this.playerControl.stopForegroundNotification(paramBoolean);
        } catch (Exception localException) {
            Log.e(TAG, "stopForeground", localException);
        }
    }
}
