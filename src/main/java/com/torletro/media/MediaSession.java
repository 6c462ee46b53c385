/*
 * Plays media from a DataSource by running one extractor and one decoder per stream, each driven
 * by its own handler thread. The video thread first prepares the session, then, about every 10 ms
 * while PLAYING, feeds the video decoder and renders or drops frames against a clock. The audio
 * thread, about every 5 ms, feeds the audio decoder, or passes raw PCM through, into an
 * AudioRenderer. Both threads share a StateSet of flags, and each stream's fields sit behind that
 * stream's ReentrantLock. A seek is queued as a pending SeekCommand: the video thread seeks first
 * and the audio thread follows, unless the seek is video-only or there is no audio. Callers must
 * finish prepare() before start(), seeking or track selection, and results go back to the app as
 * messages on the inherited mHandler.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.StateSet.State;
import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.utility.CLUtility;
import com.torletro.media.utility.FrameCounter;
import com.torletro.media.utility.LimitingCounter;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoPresenter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Player backend on top of MediaSessionAdaptor, which supplies the mHandler that every status
 * message in this class is sent through.
 */
@TargetApi(16)
class MediaSession extends MediaSessionAdaptor implements AdvancedPlayer {
    private static final String TAG = "MediaSession";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_SYNC = false;
    private static final boolean DEBUG_FPS = false;
    private static final boolean DEBUG_NO_VIDEO = false;
    private static final boolean DEBUG_NO_AUDIO = false;
    private static final boolean DEBUG_SEEK = false;
    private static final boolean DEBUG_SEEK_OR_SYNC = false;

    private static final int VIDEO_DECODE_TIMEOUT = 100;
    /**
     * Limit given to mOutOfSyncCounter, which syncAVSample clears each time it renders a frame.
     */
    private static final int THRESHOLD_OUT_OF_SYNC = 5;
    /**
     * Most decode passes onVideoEvent makes after a seek while it looks for a frame near the
     * target.
     */
    private static final int SEEK_WORKAROUND_ATTEMPTS = 10;
    /**
     * A decoded frame within 5,000,000 us of the seek target ends that search; for a 60 s target a
     * frame at 57 s is accepted, while one at 54 s (6 s away) makes the loop try again.
     */
    private static final long SEEK_WORKAROUND_THRESHOLD_US = 5000000;

    private final FrameCounter mFrameCounter = new FrameCounter(TAG);
    /**
     * Flag set shared by callers and both handler threads; playback phase, EOS per stream, seek
     * preview and first-frame waiting are all members of it.
     */
    protected final StateSet mState = new StateSet();
    protected DataSource mDataSource;
    CLVideoView mVideoView;

    private static final TrackInfo[] EMPTY_TRACK_INFO = new TrackInfo[0];
    /**
     * Starts as the shared empty array and goes back to it in stop(), so getTrackInfo() has an
     * array to return before prepare and after stop.
     */
    protected TrackInfo[] mTrackInfo = EMPTY_TRACK_INFO;

    /**
     * Stream type given to each new AudioRenderer; a change applies only from the next audio
     * stream init.
     */
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Fallback clock for A/V sync when audio cannot serve as the clock; syncAVSample re-seeks it
     * to the audio clock each time, so a switch between clocks does not jump.
     */
    private final SystemTimeSource mSystemTimeSource = new SystemTimeSource();

    /**
     * Duration in milliseconds, the largest seen across the streams that were initialized; stop()
     * resets it to 0.
     */
    protected int mDuration;

    protected CLMediaExtractor mVideoSource;
    private MediaFormat mVideoInputFormat;
    private MediaFormat mVideoOutputFormat;
    protected ByteBuffer[] mVideoInputBuffers;
    private ByteBuffer[] mVideoOutputBuffers;
    protected CLMediaCodec mVideoCodec;
    protected int mVideoWidth, mVideoHeight;
    /**
     * -1 means no video track is chosen; together with mVideoCodec it decides
     * isVideoTopologyComplete().
     */
    protected int mActiveVideoIndex = -1;
    /**
     * Index of the one decoded video buffer held back from the codec, or -1;
     * mLastVideoOutputBufferInfo carries its metadata and is zeroed whenever the hold is cleared.
     */
    private int mLastVideoOutputBufferIndex = -1;

    private final MediaCodec.BufferInfo mLastVideoOutputBufferInfo = new MediaCodec.BufferInfo();

    private final LimitingCounter mOutOfSyncCounter = new LimitingCounter(THRESHOLD_OUT_OF_SYNC);

    protected CLMediaExtractor mAudioSource;
    private MediaFormat mAudioOutputFormat;
    protected ByteBuffer[] mAudioInputBuffers;
    private ByteBuffer[] mAudioOutputBuffers;
    protected CLMediaCodec mAudioCodec;
    /**
     * Used only for audio/raw tracks, which skip the decoder: each sample is read straight into
     * this 8192-byte direct buffer and rendered.
     */
    private ByteBuffer mAudioRawBuffer;
    private boolean mAudioIsRaw;
    protected int mActiveAudioIndex = -1;

    protected AudioRenderer mAudioRenderer;
    /**
     * Timestamp of the last audio buffer handed to the renderer.
     */
    private long mLastAudioTime;
    /** Set once END_OF_STREAM has been queued to that codec; a seek or a new decoder clears it. */
    private boolean mVideoInputEos, mAudioInputEos;

    /**
     * Each stream's extractor, codec, buffers and held frame are handled under its lock; a handler
     * tick holds it for the whole tick, so setup, teardown and track switches wait until a tick
     * ends.
     */
    protected final ReentrantLock mAudioLock = new ReentrantLock();
    protected final ReentrantLock mVideoLock = new ReentrantLock();

    private Handler mVideoEventHandler;

    private final BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
    private final BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

    protected final VideoPresenter mVideoPresenter = new VideoPresenter();
    /**
     * Handed to the presenter at the start of every preparation.
     */
    protected CLVideoView.RenderMode mRenderMode = CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL;

    /**
     * Milliseconds of video ticks spent with FIRST_FRAME still set; once past 100 the audio player
     * starts without waiting for a presentable frame.
     */
    private int mWaitFirstFrameTime;
    boolean mScreenOnWhilePlaying;

    /**
     * 0 means unset; it is applied only when a decoder is configured with a surface.
     */
    private int mVideoScalingMode;

    /**
     * Picks the extractor sync mode for the video seek and whether audio seeks as well.
     */
    private enum SeekType {
        VIDEO_ONLY, // seek video only, to the next sync frame
        VIDEO_AUDIO_PREVIOUS_SYNC, // seek both video and audio, video to the previous sync frame
        VIDEO_AUDIO; // seek both video and audio, video to the closest sync frame
    }

    /**
     * Steps of one SeekCommand: the video side moves it from INITIAL to VIDEO_FRAME_SEEKED, and
     * the audio side then moves it to AUDIO_FRAME_SEEKED.
     */
    private static enum SeekProgress {
        INITIAL,
        VIDEO_FRAME_SEEKED,
        AUDIO_FRAME_SEEKED;
    }

    /**
     * One seek request: its target in microseconds, its type, and how far the two streams have got
     * with it.
     */
    private static class SeekCommand {
        private final long mTargetTimeUs;
        private final SeekType mType;
        private SeekProgress mProgress = SeekProgress.INITIAL;

        /**
         * Stays -1 until the video seek finds a decoded frame, then holds that frame's timestamp.
         */
        private long mSeekedVideoTimeUs = -1;

        SeekCommand(long targetTimeUs, SeekType seekMode) {
            mType = seekMode;
            mTargetTimeUs = targetTimeUs;
        }

        SeekType getType() {
            return mType;
        }

        long getTargetTimeUs() {
            return mTargetTimeUs;
        }

        SeekProgress getProgress() {
            return mProgress;
        }

        void setProgress(SeekProgress progress) {
            mProgress = progress;
        }

        long getSeekedVideoTimeUs() {
            return mSeekedVideoTimeUs;
        }

        void setSeekedVideoTimeUs(long seekedVideoTimeUs) {
            mSeekedVideoTimeUs = seekedVideoTimeUs;
        }

        @Override
        public String toString() {
            return "SeekCommand [mType=" + mType + ", mTargetTimeUs=" + mTargetTimeUs + ", mProgress=" + mProgress + "]";
        }
    }

    /**
     * seekToUs writes only the pending slot; a handler tick moves it into mCurrentSeekCmd when no
     * seek is active, so a newer request replaces a pending one but never interrupts one already
     * running.
     */
    private SeekCommand mCurrentSeekCmd;
    private SeekCommand mPendingSeekCmd;

    /**
     * Limits the seek-complete message to one per seekTo(); onSeekTo clears it, while the internal
     * seeks from restartVideoDecoder and start() leave it as it is.
     */
    private boolean mSeekNotificationSent;

    /**
     * Delays in milliseconds between handler ticks: video every 10, audio every 5.
     */
    public static final int VIDEO_EVENT_INTERVAL = 10;
    public static final int AUDIO_EVENT_INTERVAL = 5;

    /**
     * Frames rendered since the last drop; a late frame is dropped only while this is above zero,
     * so two frames in a row are never dropped.
     */
    private long mSinceLastDropped;

    public Set getState() {
        return mState.view();
    }

    @Override
    public boolean isPlaying() {
        return getState().contains(State.PLAYING);
    }

    private Handler mAudioEventHandler;

    /**
     * Routes audio-thread messages to the session, so audio ticks, track switches and decode-error
     * teardown all run on the MediaSession.Audio thread.
     */
    private class AudioEventHandler implements Handler.Callback {
        static final int PROCESS_AUDIO = 1;
        static final int SELECT_AUDIO_TRACK = 2;
        static final int AUDIO_DECODE_ERROR = 3;

        final MediaSession session;

        AudioEventHandler(MediaSession session) {
            this.session = session;
        }

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case PROCESS_AUDIO:
                session.onAudioEvent();
                break;

            case SELECT_AUDIO_TRACK:
                session.onSelectAudioTrack(msg.arg1, (MediaFormat) msg.obj);
                break;

            case AUDIO_DECODE_ERROR:
                session.onAudioDecodeError();
                break;

            default:
                return false;
            }
            return true;
        }
    }

    /**
     * Run through the view's post(), so the holder is touched on the view's thread; it reads
     * isPlaying() when it runs, so the newest state wins over the state at post time.
     */
    private final Runnable mUpdateSurfaceScreenOnTask = new Runnable() {
        public void run() {
            if (mVideoView != null) {
                mVideoView.getHolder().setKeepScreenOn(mScreenOnWhilePlaying && isPlaying());
            }
        }
    };

    /**
     * Marks one stream as done. A stream with no complete decode path counts as done at once, so
     * media with only audio or only video can still reach AT_EOS. After AT_EOS is set, later calls
     * return early, so the completion message goes out only once until a seek clears the EOS
     * states. A session that is not playing (stop() has cleared its state) is left alone: pausing
     * it would wait for the lock that stop() holds while stop() waits for this stream's lock.
     */
    protected void checkAndNotifyStreamDoneEvent(StateSet.State doneState) {
        Log.d(TAG, "checkAndNotifyStreamDoneEvent "+ doneState);
        if (mState.contains(State.AT_EOS) || !mState.contains(State.PLAYING))
            return;
        mState.add(doneState);

        if (!isAudioTopologyComplete())
            mState.add(State.AUDIO_AT_EOS);
        if (!isVideoTopologyComplete())
            mState.add(State.VIDEO_AT_EOS);

        // The check and the AT_EOS mark are one step, so when both streams end at once only one
        // thread pauses (two would deadlock on the stream locks) and completion is sent once.
        boolean reachedEos;
        synchronized (mState) {
            reachedEos = !mState.contains(State.AT_EOS) && mState.contains(State.AUDIO_AT_EOS) && mState.contains(State.VIDEO_AT_EOS);
            if (reachedEos)
                mState.add(State.AT_EOS);
        }
        if (reachedEos) {
            Log.d(TAG, "AT_EOS");
            pause();
            // Playback complete
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Video can play only with a chosen track and a live decoder.
     */
    private boolean isVideoTopologyComplete() {
        return mActiveVideoIndex >= 0 && mVideoCodec != null;
    }

    /**
     * Audio needs a chosen track, either a decoder or the raw path, and a renderer.
     */
    private boolean isAudioTopologyComplete() {
        return mActiveAudioIndex >= 0 && (mAudioIsRaw || mAudioCodec != null) && mAudioRenderer != null;
    }

    /**
     * True only while the current seek has not yet been carried out on the video side.
     */
    private boolean needSeekVideo() {
        if (mCurrentSeekCmd == null)
            return false;
        SeekProgress progress = mCurrentSeekCmd.getProgress();
        switch (progress) {
        case INITIAL:
            return true;

        case VIDEO_FRAME_SEEKED:
        case AUDIO_FRAME_SEEKED:
            break;
        }
        return false;
    }

    /**
     * Audio seeks after video: for types that include audio it is due once progress reaches
     * VIDEO_FRAME_SEEKED. With progress INITIAL or AUDIO_FRAME_SEEKED the switch falls through to
     * the last line, which is true only without a video path, so an audio-only session seeks at
     * once.
     */
    private boolean needSeekAudio() {
        if (mCurrentSeekCmd == null)
            return false;

        SeekType type = mCurrentSeekCmd.getType();
        switch (type) {
        case VIDEO_AUDIO:
        case VIDEO_AUDIO_PREVIOUS_SYNC:
            SeekProgress progress = mCurrentSeekCmd.getProgress();
            switch (progress) {
            case INITIAL:
                break;

            case VIDEO_FRAME_SEEKED:
                return true;

            case AUDIO_FRAME_SEEKED:
                break;
            }
            break;

        case VIDEO_ONLY:
            return false;
        }

        return !isVideoTopologyComplete();
    }

    /**
     * Starts a named HandlerThread and binds a Handler to its looper; HandlerThread.getLooper()
     * blocks until the thread has created that looper.
     */
    private static Handler newHandlerThread(String name, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        Looper looper = thread.getLooper();
        return new Handler(looper, callback);
    }

    /**
     * Each thread is created only when its handler is null, which is the case at first use and
     * after releaseTimers(); so prepareAsync() after stop() gets fresh threads.
     */
    private void initHandlers() {
        if (mVideoEventHandler == null)
            mVideoEventHandler = newHandlerThread("MediaSession.Video", new MediaSessionVideoHandler(this));
        if (mAudioEventHandler == null)
            mAudioEventHandler = newHandlerThread("MediaSession.Audio", new AudioEventHandler(this));
        onInitHandlers(mAudioEventHandler.getLooper(), mVideoEventHandler.getLooper());
    }

    /**
     * Hook for subclasses; it receives the audio looper first and the video looper second.
     */
    protected void onInitHandlers(Looper loop0, Looper loop1) {
    }

    /**
     * Posts only while PLAYING, so removing PLAYING ends the tick loop after the current tick.
     */
    private void postNextVideoEvent(int delay) {
        // 1: process video
        if (mState.contains(State.PLAYING))
            mVideoEventHandler.sendEmptyMessageDelayed(MediaSessionVideoHandler.PROCESS_VIDEO, delay);
    }

    private void postNextAudioEvent(int delay) {
        if (mState.contains(State.PLAYING))
            mAudioEventHandler.sendEmptyMessageDelayed(AudioEventHandler.PROCESS_AUDIO, delay);
    }

    private boolean isValidSurface() {
        final Surface surface = mSurfaceHolder.getSurface();
        return surface != null && surface.isValid();
    }

    /**
     * Runs on the video thread during init. When the presenter's holder exists but has no valid
     * surface yet, it flags WANT_SURFACE and waits on this session's monitor;
     * SurfaceCallback.surfaceCreated() calls notifyAll(), and the loop checks again after each
     * wake-up. wait() releases the monitor while blocked, so other synchronized calls can go
     * ahead. setSurfaceHolder also rebuilds the decoder for the new holder.
     */
    private synchronized void prepareVideoPresenter() throws InterruptedException {
        mVideoPresenter.setRenderMode(mRenderMode);
        setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
        if (mSurfaceHolder != null && !isValidSurface()) {
            Log.w(TAG, "Surface is not avaliable yet!");

            mState.add(StateSet.State.WANT_SURFACE);
            while (!isValidSurface())
                wait();

            Log.i(TAG, "Surface is avaliable now, here we go!");
        }
    }

    /**
     * Read again after a codec starts and on INFO_OUTPUT_BUFFERS_CHANGED; the arrays become null
     * once the codec is gone.
     */
    private void initAudioBuffers() {
        mAudioInputBuffers = mAudioCodec != null ? mAudioCodec.getInputBuffers() : null;
        mAudioOutputBuffers = mAudioCodec != null ? mAudioCodec.getOutputBuffers() : null;
    }

    private void initVideoBuffers() {
        mVideoInputBuffers = mVideoCodec != null ? mVideoCodec.getInputBuffers() : null;
        mVideoOutputBuffers = mVideoCodec != null ? mVideoCodec.getOutputBuffers() : null;
    }

    /**
     * Handler for INIT on the video thread. On success PREPARING turns into PREPARED, message 1 is
     * sent, and with audio present message 200 follows, carrying arg1 5203 and the audio track
     * index. Any throwable instead sets PREPARE_CANCELLED and sends message 100. Either way
     * PREPARING is removed, which is what prepare() waits on.
     */
    final void init() {
        try {
            prepareVideoPresenter();

            onInit();

            mState.remove(State.PREPARING);
            mState.add(State.PREPARED);
            mHandler.sendEmptyMessage(1);

            if (mActiveAudioIndex >= 0)
                mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mActiveAudioIndex));
        } catch (Throwable t) {
            Log.e(TAG, "init", t);
            mState.remove(State.PREPARING);
            mState.add(State.PREPARE_CANCELLED);
            mHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Scans the tracks in order, using this extractor only to read formats; each chosen track gets
     * its own new extractor. The first audio track whose init succeeds becomes active, and so does
     * the first working video track. Example: tracks [audio A fails, audio B works, video V works]
     * give A listed as failed, B active, V active, then the loop breaks.
     */
    protected void onInit() {
        Log.v(TAG, "onInit");

        CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
        List<Integer> unAudioList = new ArrayList<Integer>();
        List<Integer> unvideoList = new ArrayList<Integer>();

        boolean foundVideo = false;

        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            final MediaFormat fmt = extractor.getTrackFormat(i);

            if (mAudioRenderer == null) {
                if (CLMediaFormat.isAudio(fmt)) {
                    if (initAudioStream(i, fmt)) {
                        mActiveAudioIndex = i;
                        Log.d(TAG, "[onInit] mActiveAudioIndex: " + i);
                    } else {
                        unAudioList.add(i);
                        continue;
                    }
                }
            }

            if (!foundVideo) {
                if (CLMediaFormat.isVideo(fmt)) {
                    if (initVideoStream(i, fmt)) {
                        mActiveVideoIndex = i;
                        foundVideo = true;
                        Log.d(TAG, "[onInit] mActiveVideoIndex: " + i);
                    } else {
                        unvideoList.add(i);
                        continue;
                    }
                }
            }

            if (mAudioRenderer != null && foundVideo) {
                break;
            }
        }
        Log.w(TAG, "init fail tracks A = " + unAudioList + ", V = " + unvideoList);

        // Setup fails when no stream works, or when audio works but video tracks exist and none of
        // them started; a file with no video tracks at all plays as audio only.
        if (!foundVideo) {
            if (mAudioRenderer == null) {
                throw new IllegalStateException("No vaild audio and video stream.");
            }
            if (!unvideoList.isEmpty()) {
                throw new IllegalStateException("No vaild video stream.");
            }
        }

        // Built after the streams exist, so getTrackFormat() can read the chosen extractor's track
        // list.
        mTrackInfo = createTrackInfo();

        // When no audio renderer came up, the first failed audio track whose canonical type
        // StaticConfig.hasInAppPurchase accepts sends message 100 with arg1 5204 and the component
        // ordinal; the break keeps it to one message.
        for (int i : unAudioList) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            String canonicalMine = CLUtility.getCanonicalType(mime);
            if (mAudioRenderer == null && StaticConfig.hasInAppPurchase(canonicalMine)) {
                mHandler.sendMessage(mHandler.obtainMessage(100,
                        5204,
                        InsufficientLicenseException.Component.of(canonicalMine).ordinal()));
                break;
            }
        }
    }

    /**
     * Runs prepareAsync() and then blocks on the state set until PREPARING is gone, waiting at
     * most 15000; if that wait reports failure, it throws.
     */
    @Override
    public void prepare() {
        prepareAsync();
        if (!mState.waitNoneOf(15000, State.PREPARING)) {
            throw new IllegalStateException("prepare() timeout!");
        }
    }

    /**
     * Only resets the prepare flags and posts INIT; the real setup happens in init() on the video
     * thread, so this returns at once.
     */
    @Override
    public synchronized void prepareAsync() {
        initHandlers();

        mState.add(State.PREPARING);
        mState.remove(State.PREPARED);
        mState.remove(State.PREPARE_CANCELLED);

        // 2: init
        mVideoEventHandler.sendEmptyMessage(MediaSessionVideoHandler.INIT);
    }

    /**
     * audio/raw uses the pass-through path with no codec. Any other type needs a decoder from
     * createDecoderByType, and null there means the type is unsupported and the method returns
     * false. The codec is configured without a surface and started before its buffers are read.
     */
    private boolean initAudioDecoder(MediaFormat mOutputFormat) {
        final String mime = mOutputFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, String.format("MIME TYPE: %s", mime));

        if ("audio/raw".equals(mime)) {
            mAudioIsRaw = true;
            mAudioRawBuffer = ByteBuffer.allocateDirect(8192);
            updateMediaDuration(mOutputFormat);
        } else {
            mAudioIsRaw = false;
            mAudioCodec = CLMediaCodec.createDecoderByType(mime);
            if (mAudioCodec == null) {
                // DO not support the MIME type.
                Log.d(TAG, String.format("DO not support: %s", mime));
                return false;
            }

            updateMediaDuration(mOutputFormat);
            mAudioCodec.configure(mOutputFormat, null, null, 0);
            mAudioCodec.start();
            initAudioBuffers();
        }
        return true;
    }

    /**
     * Opens a new extractor on the data source, selects just this track and hands it on.
     */
    private boolean initAudioStream(int trackIndex, MediaFormat fmt) {
        CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
        extractor.selectTrack(trackIndex);
        return initAudioStream(extractor, fmt);
    }

    /**
     * First tears down any earlier audio stream under mAudioLock, so a track switch replaces the
     * old stream instead of stacking on it. InsufficientLicenseException sends message 100 with
     * arg1 5204 and the component ordinal, but only once PREPARED; during onInit failures stay
     * silent and onInit reports them itself.
     */
    protected final boolean initAudioStream(CLMediaExtractor audioSource, MediaFormat audioFormat) {
        mAudioLock.lock();
        try {
            uninitAudioStream();

            // A decoder that fails stops setup here; it is reported only after PREPARED.
            if (!initAudioDecoder(audioFormat)) {
                if (mState.contains(StateSet.State.PREPARED))
                    mHandler.sendMessage(mHandler.obtainMessage(100, 5203, 0));
                uninitAudioStream();
                return false;
            }

            mAudioSource = audioSource;

            mAudioRenderer = new AudioRenderer(mAudioStreamType);
            mAudioOutputFormat = mAudioRenderer.InitAudioOutput(audioFormat, false);
            // The renderer could not set up output: only the renderer is dropped before returning
            // false, and the next initAudioStream call tears down the rest first.
            if (mAudioOutputFormat == null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
                return false;
            }
        } catch (InsufficientLicenseException e) {
            if (mState.contains(StateSet.State.PREPARED))
                mHandler.sendMessage(mHandler.obtainMessage(100, 5204, e.getComponent().ordinal()));
            uninitAudioStream();
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "initAudioStream catch Throwable: ", t);
            uninitAudioStream();
            return false;
        } finally {
            mAudioLock.unlock();
        }
        return true;
    }

    /**
     * The lock is reentrant, so initAudioStream can call this while it already holds it.
     * initAudioBuffers() runs last, so with mAudioCodec null by then both buffer arrays become
     * null.
     */
    private void uninitAudioStream() {
        mAudioLock.lock();
        try {
            mAudioOutputFormat = null;
            mAudioIsRaw = false;
            mAudioRawBuffer = null;
            mAudioInputEos = false;

            if (mAudioSource != null) {
                mAudioSource.release();
                mAudioSource = null;
            }
            if (mAudioRenderer != null) {
                mAudioRenderer.release();
                mAudioRenderer = null;
            }
            if (mAudioCodec != null) {
                mAudioCodec.stop();
                mAudioCodec.release();
                mAudioCodec = null;
            }

            initAudioBuffers();
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Reads mVideoInputFormat, so callers must set it first. A non-null surface makes the decoder
     * output to it; the scaling mode applies only with a surface and a non-zero mode.
     */
    private boolean initVideoDecoder(Surface surface) {
        Log.d(TAG, "ENTER initVideoDecoder " + surface);
        final String mime = mVideoInputFormat.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, String.format("MIME TYPE: %s", mime));

        mVideoCodec = CLMediaCodec.createDecoderByType(mime);
        if (mVideoCodec == null) {
            // DO not support the MIME type.
            Log.d(TAG, String.format("DO not support: %s", mime));
            return false;
        }

        mVideoCodec.configure(mVideoInputFormat, surface, null, 0);
        if (surface != null && mVideoScalingMode != 0)
            mVideoCodec.setVideoScalingMode(mVideoScalingMode);
        mVideoCodec.start();
        initVideoBuffers();

        Log.d(TAG, "LEAVE initVideoDecoder");

        return true;
    }

    /**
     * The held frame is handed back while mVideoCodec is still set, since releaseVideoFrame needs
     * a codec; this also resets the held index to -1 so a later codec never sees a stale one.
     */
    private void uninitVideoDecoder() {
        mVideoInputEos = false;
        if (mVideoCodec != null) {
            mVideoOutputFormat = null;
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            mVideoCodec.stop();
            mVideoCodec.release();
            mVideoCodec = null;

            initVideoBuffers();
        }
    }

    /**
     * Called whenever the surface changes. Without a known video format nothing happens; with a
     * null surface the decoder is only torn down; otherwise a new decoder is bound to the surface,
     * and the seek below also starts a seek preview when paused.
     */
    final void restartVideoDecoder(Surface surface) {
        mVideoLock.lock();
        try {
            if (mVideoInputFormat == null)
                return;

            uninitVideoDecoder();
            if (surface == null)
                return;
            initVideoDecoder(surface);

            // Immediately re-seek to pipe the current frame to the new video
            // surface if the paused player wants to swap the video surface.
            long positionUs = Math.max(mVideoPresenter.getCurrentPosition(), 0);
            seekToUs(positionUs, SeekType.VIDEO_AUDIO);
        } finally {
            mVideoLock.unlock();
        }
    }

    private boolean initVideoStream(int trackIndex, MediaFormat fmt) {
        CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
        extractor.selectTrack(trackIndex);
        return initVideoStream(extractor, fmt);
    }

    /**
     * mVideoInputFormat is set before initVideoDecoder because that method reads it; the decoder
     * targets whatever surface the presenter has, which may be null. On success the track's size
     * goes out through notifyVideoSizeChanged.
     */
    protected final boolean initVideoStream(CLMediaExtractor videoSource, MediaFormat videoFormat) {
        mVideoLock.lock();
        try {
            uninitVideoStream();

            mVideoSource = videoSource;
            updateMediaDuration(videoFormat);
            mVideoInputFormat = videoFormat;

            if (!initVideoDecoder(mVideoPresenter.getSurface()))
                return false;

            notifyVideoSizeChanged(mVideoInputFormat);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "initVideoStream", t);
            uninitVideoStream();
            return false;
        } finally {
            mVideoLock.unlock();
        }
    }

    /**
     * Clearing mVideoInputFormat makes later restartVideoDecoder calls do nothing until a new
     * video stream is set up.
     */
    private void uninitVideoStream() {
        mVideoLock.lock();
        try {
            mVideoWidth = mVideoHeight = 0;

            mVideoInputFormat = null;
            uninitVideoDecoder();

            if (mVideoSource != null) {
                mVideoSource.release();
                mVideoSource = null;
            }
        } finally {
            mVideoLock.unlock();
        }
    }

    /**
     * Sends message 5 with the width in arg1 and the height in arg2; it is called with the track
     * format at init and with the decoder's output format when that changes.
     */
    protected void notifyVideoSizeChanged(MediaFormat mediaFormat) {
        mVideoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        mVideoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        mHandler.sendMessage(mHandler.obtainMessage(5, mVideoWidth, mVideoHeight));
    }

    /**
     * Rendering hands the codec, buffer, index and time to the presenter; skipping returns the
     * buffer to the codec without displaying it.
     */
    private void renderAndReleaseVideoFrame(int index, boolean render, long presentationTimeUs) {
        if (render) {
            mVideoPresenter.render(mVideoCodec, mVideoOutputBuffers[index], index, presentationTimeUs);
        } else {
            mVideoCodec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * Keeps the single held buffer consistent. With nothing held, the given index is handled
     * directly; if it is the held one, it is handled and the hold cleared. Example: buffer 3 held
     * and called with 5, so 3 goes back undisplayed, the hold is cleared, and 5 is rendered or
     * released. A negative index or a missing codec does nothing.
     */
    private void releaseVideoFrame(int index, boolean render, long presentationTimeUs) {
        mVideoLock.lock();
        try {
            if (mVideoCodec == null || index < 0)
                return;
            if (mLastVideoOutputBufferIndex == -1) {
                renderAndReleaseVideoFrame(index, render, presentationTimeUs);
                return;
            }

            if (index == mLastVideoOutputBufferIndex) {
                renderAndReleaseVideoFrame(mLastVideoOutputBufferIndex, render, presentationTimeUs);
                mLastVideoOutputBufferIndex = -1;
                mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
            } else {
                mVideoCodec.releaseOutputBuffer(mLastVideoOutputBufferIndex, false);
                mLastVideoOutputBufferIndex = -1;
                mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
                renderAndReleaseVideoFrame(index, render, presentationTimeUs);
            }
        } finally {
            mVideoLock.unlock();
        }
    }

    /**
     * Resetting mCurrentPosition ends the seek-target override in getCurrentPositionUs(), so
     * position reports follow the presenter again.
     */
    private void renderVideoFrame(int index, long presentationTimeUs) {
        mCurrentPosition = -1;
        releaseVideoFrame(index, true, presentationTimeUs);
    }

    private void releaseVideoFrame(int index) {
        releaseVideoFrame(index, false, -1);
    }

    /**
     * One video tick on the video thread under mVideoLock. It adopts a pending seek when none is
     * active, then either runs the video seek or feeds one input sample and polls output without
     * blocking, then syncs the held frame. Every return inside the try reaches the finally, which
     * schedules the next tick while PLAYING.
     */
    final void onVideoEvent() {
        if (!mState.contains(State.PLAYING)) {
            Log.w(TAG, "[onVideoEvent] not playing");
            return;
        }

        mVideoLock.lock();
        try {
            if (mVideoSource == null || mVideoCodec == null) {
                Log.w(TAG, "[onVideoEvent] Video not ready");
                return;
            }

            boolean needSeekCompletion = false;
            if (mCurrentSeekCmd == null) {
                mCurrentSeekCmd = mPendingSeekCmd;
                mPendingSeekCmd = null;
            }

            // A frame that syncAVSample found too early is still held; it is retried before
            // anything more is decoded, which keeps frames in order.
            if (mCurrentSeekCmd == null || mCurrentSeekCmd.getProgress() == SeekProgress.VIDEO_FRAME_SEEKED) {
                if (mLastVideoOutputBufferIndex != -1) {
                    // Render a decoded frame since I-frame seek is basically done.
                    syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
                    return;
                }
            }

            if (needSeekVideo()) {
                int seekMode;
                switch (mCurrentSeekCmd.getType()) {
                case VIDEO_ONLY:
                    seekMode = MediaExtractor.SEEK_TO_NEXT_SYNC;
                    break;

                case VIDEO_AUDIO_PREVIOUS_SYNC:
                    seekMode = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
                    break;

                case VIDEO_AUDIO:
                default:
                    seekMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
                    break;
                }

                // The held frame is dropped and the decoder flushed so no output from before the
                // seek survives; input EOS is cleared so feeding can resume.
                releaseVideoFrame(mLastVideoOutputBufferIndex);
                mVideoCodec.flush();
                mVideoInputEos = false;

                final long seekTimeUs = mCurrentSeekCmd.getTargetTimeUs();
                Log.d(TAG, "[onVideoEvent] seek video to " + seekTimeUs + " us");

                mVideoSource.seekTo(seekTimeUs, seekMode);

                // Decode up to N frames until the decoder outputs a frame near the seek target.
                for (int i = 0; i < SEEK_WORKAROUND_ATTEMPTS; ++i) {
                    releaseVideoFrame(mLastVideoOutputBufferIndex);
                    drainVideoInputBuffer(false);
                    // When the non-blocking poll yields nothing, input is fed until no input slot
                    // is free or EOS is queued, then a blocking poll follows.
                    if (fillVideoOutputBuffer(0) < 0) {
                        drainVideoInputBuffer(true);
                        // Wait up to 500 ms for a decoded frame.
                        if (fillVideoOutputBuffer(500000) < 0) {
                            Log.w(TAG, "[onVideoEvent] The decoder can not decode new frame");
                            continue;
                        }
                    }

                    if (mState.contains(StateSet.State.VIDEO_AT_EOS)) {
                        // Seek to EOS, no new frame should be decoded after this.
                        break;
                    }

                    // Make sure decoder sends the seek-ed buffer already before returning it.
                    if (Math.abs(mLastVideoOutputBufferInfo.presentationTimeUs - seekTimeUs) < SEEK_WORKAROUND_THRESHOLD_US) {
                        break;
                    } else {
                        Log.w(TAG, "[onVideoEvent] The decoder sent a buffer before seek. presentationTimeUs: "
                                + mLastVideoOutputBufferInfo.presentationTimeUs);
                    }
                }

                // Both clocks jump to the frame that was found, so sync after the seek measures
                // lateness from that frame rather than from the requested target.
                if (mLastVideoOutputBufferIndex >= 0) {
                    // Update timestamp if we seek it directly.
                    mSystemTimeSource.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                    if (mAudioRenderer != null)
                        mAudioRenderer.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
                    mCurrentSeekCmd.setSeekedVideoTimeUs(mLastVideoOutputBufferInfo.presentationTimeUs);

                    Log.d(TAG, "[onVideoEvent] seek video completed at " + mCurrentSeekCmd.getSeekedVideoTimeUs());
                } else {
                    Log.w(TAG, "[onVideoEvent] decoding timed out after seek video!");
                }

                // Only video-only seeks, or sessions without an audio renderer, finish here;
                // otherwise the audio thread finishes after its own seek, which it starts once
                // progress reads VIDEO_FRAME_SEEKED.
                if (mCurrentSeekCmd.getType() == SeekType.VIDEO_ONLY || mAudioRenderer == null)
                    needSeekCompletion = true;
                mCurrentSeekCmd.setProgress(SeekProgress.VIDEO_FRAME_SEEKED);
            } else {
                // Normal playback: one input sample, then one non-blocking output poll.
                drainVideoInputBuffer(false);
                fillVideoOutputBuffer(0); // non-blocking
            }

            syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);

            if (needSeekCompletion)
                finishSeekIfNecessary();

            // Counts waiting time in 10 ms steps; 11 ticks with FIRST_FRAME still set give 110,
            // which is over 100, so audio starts even though no frame was presentable yet.
            if (mState.contains(StateSet.State.FIRST_FRAME))
                mWaitFirstFrameTime += VIDEO_EVENT_INTERVAL;
            else
                mWaitFirstFrameTime = 0;

            if (!mState.contains(StateSet.State.AUDIO_RUNNING) && mWaitFirstFrameTime > 100) {
                startAudioPlayer();
            }
        } catch (Throwable t) {
            // A failed tick hands back the held frame, closes an unfinished video seek so the next
            // pending one can be adopted, and starts audio so playback goes on.
            Log.e(TAG, "onVideoEvent", t);
            releaseVideoFrame(mLastVideoOutputBufferIndex);
            if (needSeekVideo())
                finishSeekIfNecessary();
            if (!mState.contains(StateSet.State.AUDIO_RUNNING)) {
                startAudioPlayer();
            }
        } finally {
            postNextVideoEvent(VIDEO_EVENT_INTERVAL);
            mVideoLock.unlock();
        }
    }

    /**
     * One audio tick on the audio thread under mAudioLock. Without a video path the audio side
     * adopts pending seeks itself. Normal ticks feed every free input slot and poll output once;
     * during SEEK_PREVIEW they decode nothing, so a paused seek plays no sound.
     */
    final void onAudioEvent() {
        if (!mState.contains(State.PLAYING)) {
            Log.w(TAG, "[onAudioEvent] not playing");
            return;
        }

        mAudioLock.lock();
        try {
            if (mAudioSource == null || (!mAudioIsRaw && mAudioCodec == null)) {
                Log.w(TAG, "[onAudioEvent] Audio not ready");
                return;
            }

            if (!isVideoTopologyComplete() && mCurrentSeekCmd == null) {
                mCurrentSeekCmd = mPendingSeekCmd;
                mPendingSeekCmd = null;
            }

            // The audio seek flushes the decoder, moves the renderer and the extractor to the
            // target, and outside preview decodes until a buffer comes out or the stream ends;
            // then it marks progress and finishes the seek.
            if (needSeekAudio()) {
                if (mAudioCodec != null) {
                    mAudioCodec.flush();
                }
                mAudioInputEos = false;

                final long currentTimeUs = mCurrentSeekCmd.getTargetTimeUs();

                if (mAudioRenderer != null)
                    mAudioRenderer.seekTo(currentTimeUs);

                Log.d(TAG, "[onAudioEvent] seek audio to " + currentTimeUs + " us");
                mAudioSource.seekTo(currentTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                if (!mState.contains(StateSet.State.SEEK_PREVIEW)) {
                    // Keep decoding until an audio frame comes out or the stream ends.
                    drainAudioInputBuffer(true);
                    // Each poll waits up to 30,000 us; the loop ends on a decoded buffer or when
                    // AUDIO_AT_EOS is set.
                    while (fillAudioOutputBuffer(30000) < 0) {
                        drainAudioInputBuffer(true);
                        if (mState.contains(StateSet.State.AUDIO_AT_EOS))
                            break;
                    }
                }

                Log.d(TAG, "[onAudioEvent] seek audio completed");
                mCurrentSeekCmd.setProgress(SeekProgress.AUDIO_FRAME_SEEKED);
                finishSeekIfNecessary();
            } else {
                if (!mState.contains(StateSet.State.SEEK_PREVIEW)) {
                    drainAudioInputBuffer(true);
                    fillAudioOutputBuffer(0);
                }
            }
        } catch (Throwable t) {
            // The decode error is posted to this same thread, so its teardown runs as a separate
            // message after this tick has returned.
            Log.e(TAG, "onAudioEvent catch exception", t);
            if (needSeekAudio())
                finishSeekIfNecessary();
            mAudioEventHandler.sendEmptyMessageDelayed(AudioEventHandler.AUDIO_DECODE_ERROR, 0);
        } finally {
            postNextAudioEvent(AUDIO_EVENT_INTERVAL);
            mAudioLock.unlock();
        }
    }

    /**
     * Runs on the audio thread. The position is taken before switching, then the new track is
     * tried; on failure the old track is rebuilt from its old format, and if that also fails
     * message 100/5203 goes out and the session is left without audio. A working stream is moved
     * to the position, its seek finished (which starts it), paused again unless audio was running,
     * and message 200/5203 with the index follows.
     */
    final void onSelectAudioTrack(int trackIndex, MediaFormat audioTrack) {
        Log.d(TAG, "onSelectAudioTrack " + trackIndex);
        final MediaFormat oldFormat = mAudioSource.getTrackFormat(mActiveAudioIndex);

        mAudioLock.lock();
        try {
            if (trackIndex == mActiveAudioIndex) {
                return;
            }

            final long currentTimeUs = getCurrentPositionUs();

            boolean rc = initAudioStream(trackIndex, audioTrack);
            if (!rc) {
                // rollback
                rc = initAudioStream(mActiveAudioIndex, oldFormat);
            } else {
                mActiveAudioIndex = trackIndex;
            }

            if (!rc) {
                // Failed to rollback. There are no audio streams available.
                mHandler.sendMessage(mHandler.obtainMessage(100, 5203, 0));
                mActiveAudioIndex = -1;
                return;
            }

            mAudioSource.seekTo(currentTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mAudioRenderer.seekTo(currentTimeUs);
            mAudioRenderer.finishSeeking(); // also starts the track
            if (!mState.contains(State.AUDIO_RUNNING))
                mAudioRenderer.pause();
            if (mActiveAudioIndex >= 0)
                mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mActiveAudioIndex));
        } finally {
            mAudioLock.unlock();
        }
    }

    final void onAudioDecodeError() {
        // Unable to keep decoding the audio stream. Ditch it so we can proceed without audio.
        Log.w(TAG, "onAudioDecodeError need to uninit audio stream!");

        // mVideoLock is held around the teardown, so no video tick is mid-sync, where it reads
        // mAudioRenderer as the clock, while the renderer goes away.
        mVideoLock.lock();
        try {
            uninitAudioStream();
        } finally {
            mVideoLock.unlock();
        }
    }

    // At the end of the extractor drainInputBuffer queues one END_OF_STREAM buffer; the stream is
    // marked done when the codec hands it back (fillVideoOutputBuffer / fillAudioOutputBuffer).
    protected void drainVideoInputBuffer(boolean blocking) {
        if (!mVideoInputEos)
            drainInputBuffer(mVideoSource, mVideoCodec, blocking);
    }

    /**
     * Raw audio has no codec input, so its end is detected when the extractor reports no current
     * sample track (-1).
     */
    protected void drainAudioInputBuffer(boolean blocking) {
        if (mAudioIsRaw) {
            if (mAudioSource.getSampleTrackIndex() == -1)
                checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
        } else if (!mAudioInputEos) {
            drainInputBuffer(mAudioSource, mAudioCodec, blocking);
        }
    }

    /**
     * Picks the buffer array by comparing the codec with mAudioCodec. Each pass takes a free input
     * slot without waiting, copies one sample with its time and key-frame flag, and advances the
     * extractor. A negative sample size becomes an empty END_OF_STREAM buffer with time 0 and sets
     * that stream's input EOS flag. Non-blocking mode queues at most one sample; blocking mode
     * repeats until no slot is free or EOS is queued.
     */
    protected void drainInputBuffer(CLMediaExtractor extractor, CLMediaCodec codec, boolean blocking) {
        final boolean isAudio = codec == mAudioCodec;
        final ByteBuffer[] buffers = isAudio ? mAudioInputBuffers : mVideoInputBuffers;
        boolean EOS = false;
        int bufIndex;
        do {
            bufIndex = codec.dequeueInputBuffer(0);
            if (bufIndex < 0)
                return;

            int size = extractor.readSampleData(buffers[bufIndex], 0);
            long timeUs;
            if (size < 0) {
                Log.d(TAG, "INPUT EOS");
                timeUs = 0;
                size = 0;
                EOS = true;
            } else {
                timeUs = extractor.getSampleTime();
            }

            final int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            codec.queueInputBuffer(bufIndex, 0, size, timeUs, flags | (EOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0));
            if (!EOS)
                extractor.advance();
            else if (isAudio)
                mAudioInputEos = true;
            else
                mVideoInputEos = true;
        } while (blocking && bufIndex >= 0 && !EOS);
    }

    /**
     * Polls up to timeoutUs for one decoded frame. A new frame becomes the held one, its info is
     * copied, and any earlier held frame goes back undisplayed. Buffer and format changes refresh
     * the arrays or report a new size. The codec's raw result is returned, so callers can tell a
     * frame (>= 0) from a status code.
     */
    private int fillVideoOutputBuffer(int timeoutUs) {
        int index = mVideoCodec.dequeueOutputBuffer(mVideoBufferInfo, timeoutUs);
        if (index >= 0) {
            releaseVideoFrame(mLastVideoOutputBufferIndex);

            mLastVideoOutputBufferIndex = index;
            mLastVideoOutputBufferInfo.set(mVideoBufferInfo.offset, mVideoBufferInfo.size, mVideoBufferInfo.presentationTimeUs, mVideoBufferInfo.flags);
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            initVideoBuffers();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_FORMAT_CHANGED");
            mVideoOutputFormat = mVideoCodec.getOutputFormat();
            mVideoPresenter.onFormatChanged(mVideoOutputFormat);
            notifyVideoSizeChanged(mVideoOutputFormat);
        }

        // mVideoBufferInfo keeps its flags from the last dequeue that returned a buffer, so this
        // check only looks at them when this dequeue returned one.
        if (index >= 0 && (mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
        }

        return index;
    }

    private void renderAudioFrame(ByteBuffer buf, BufferInfo info) {
        // Empty buffers, such as a bare END_OF_STREAM buffer, are not rendered.
        if (info.size <= 0)
            return;

        if (mAudioRenderer != null) {
            mLastAudioTime = info.presentationTimeUs;
            mAudioRenderer.render(info, buf);
        }
    }

    /**
     * Decoded audio is copied into the renderer and then released at once, so no audio buffer is
     * held between ticks.
     */
    private int fillAudioOutputBufferFromDecoder(int timeoutUs) {
        int index = mAudioCodec.dequeueOutputBuffer(mAudioBufferInfo, timeoutUs);
        if (index >= 0) {
            renderAudioFrame(mAudioOutputBuffers[index], mAudioBufferInfo);

            mAudioCodec.releaseOutputBuffer(index, false /* render */);
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_BUFFERS_CHANGED");
            initAudioBuffers();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_FORMAT_CHANGED");
            // The renderer's output is set up again for the decoder's actual format; a null result
            // drops the renderer, and getTimeSource then falls back to system time.
            if (mAudioRenderer != null) {
                mAudioOutputFormat = mAudioRenderer.InitAudioOutput(mAudioCodec.getOutputFormat(), true);
                if (mAudioOutputFormat == null) {
                    mAudioRenderer.release();
                    mAudioRenderer = null;
                }
            }
        }

        return index;
    }

    /**
     * Raw path: a sample is read straight into mAudioRawBuffer; a negative size sets END_OF_STREAM
     * in the shared info so the check in fillAudioOutputBuffer sees it.
     */
    private void fillAudioOutputBufferFromExtractor() {
        mAudioBufferInfo.flags = 0;
        mAudioBufferInfo.offset = 0;
        mAudioBufferInfo.size = mAudioSource.readSampleData(mAudioRawBuffer, 0);
        if (mAudioBufferInfo.size < 0) {
            mAudioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        } else {
            mAudioBufferInfo.presentationTimeUs = mAudioSource.getSampleTime();
            mAudioSource.advance();

            renderAudioFrame(mAudioRawBuffer, mAudioBufferInfo);
        }
    }

    /**
     * Resets mCurrentPosition so reported position follows the streams again. The raw path always
     * yields 0, so its END_OF_STREAM check runs as well.
     */
    private int fillAudioOutputBuffer(int timeoutUs) {
        mCurrentPosition = -1;

        int result = 0;
        if (mAudioIsRaw) {
            result = 0;
            fillAudioOutputBufferFromExtractor();
        } else {
            result = fillAudioOutputBufferFromDecoder(timeoutUs);
        }

        if (result >= 0 && (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
        }
        return result;
    }

    /**
     * Audio drives the clock only while a renderer exists, has been started at least once, and has
     * not reached its end; otherwise system time is used.
     */
    private TimeSource getTimeSource() {
        final boolean useAudioTime = mAudioRenderer != null && !mState.contains(StateSet.State.AUDIO_AT_EOS)
                && mState.contains(StateSet.State.AUDIOPLAYER_STARTED);
        return useAudioTime ? mAudioRenderer : mSystemTimeSource;
    }

    /**
     * Decides what happens to the held frame, with late = clock minus the frame's time. Clock
     * 1,050,000 and frame 1,000,000 give late 50,000 > 40,000, so the frame is dropped if one was
     * rendered since the last drop, else rendered. Frame 1,005,000 against clock 1,000,000 gives
     * -5,000 >= -10,000, so it is rendered. Frame 1,020,000 gives -20,000, so it stays held.
     */
    private void syncAVSample(final MediaCodec.BufferInfo info, int index) {
        if (info == null || index == -1) {
            return;
        }

        if (!mState.contains(StateSet.State.AUDIO_RUNNING))
            startAudioPlayer();
        long presentationTimeUs = info.presentationTimeUs;

        // The first frame after start or a seek seeds the system clock with its own time and
        // resets the drop counter.
        if (mState.contains(StateSet.State.FIRST_FRAME)) {
            mState.remove(StateSet.State.FIRST_FRAME);
            mSystemTimeSource.seekTo(info.presentationTimeUs);
            mSinceLastDropped = 0;
        }

        final TimeSource timeSource = getTimeSource();

        final long referenceTimeUs = timeSource.getCurrentPosition();
        final long late = referenceTimeUs - info.presentationTimeUs;

        if (timeSource != mSystemTimeSource) {
            mSystemTimeSource.seekTo(referenceTimeUs);
        }

        if (late > 40000L && (mSinceLastDropped > 0)) {
            Log.w(TAG, "[syncAVSample] we're late by " + late + " us, dropping one after " + mSinceLastDropped + " frames");
            releaseVideoFrame(index);
            mSinceLastDropped = 0;
        } else if (late >= -10000L) {
            // A frame that is too early is kept for a later video event.
            mOutOfSyncCounter.clear();
            ++mSinceLastDropped;
            renderVideoFrame(index, presentationTimeUs);
        }
    }

    /**
     * Clears mCurrentSeekCmd in every case so the next pending seek can start. For seeks that
     * include audio it ends the renderer's seek, pauses again if this was only a preview of a
     * paused session, and once per seekTo() sets FIRST_FRAME and sends message 4.
     */
    private void finishSeekIfNecessary() {
        if (mCurrentSeekCmd == null)
            return;

        try {
            if (mCurrentSeekCmd.getType() != SeekType.VIDEO_ONLY) {
                if (mAudioRenderer != null)
                    mAudioRenderer.finishSeeking();
                if (mState.contains(StateSet.State.SEEK_PREVIEW))
                    pause();

                if (!mSeekNotificationSent) {
                    mSeekNotificationSent = true;

                    mState.add(StateSet.State.FIRST_FRAME);
                    // Seek complete
                    mHandler.sendEmptyMessage(4);
                }
            }
        } finally {
            mCurrentSeekCmd = null;
        }
    }

    /**
     * Needs PREPARED. FIRST_FRAME and PLAYING are set before the first video tick is posted,
     * because a tick returns at once without PLAYING. Audio-only sessions start audio here; with
     * video, audio starts when a frame is synced or after about 100 ms. Starting at the end
     * rewinds with a seek to 0.
     */
    @Override
    public synchronized void start() {
        ensurePrepared();

        Log.d(TAG, "start in");
        mState.add(State.FIRST_FRAME);
        mState.add(State.PLAYING);
        updateSurfaceScreenOn();

        postNextVideoEvent(0);

        if (!isVideoTopologyComplete())
            startAudioPlayer();

        if (mState.contains(State.AT_EOS)) {
            seekToUs(0, SeekType.VIDEO_AUDIO);
        }
        Log.d(TAG, "start out");
    }

    /**
     * Only with video: it plays briefly under SEEK_PREVIEW so a paused seek decodes and shows a
     * frame, and finishSeekIfNecessary pauses again. Without video a paused seek stays pending
     * until start().
     */
    private synchronized void startSeekPreview() {
        if (!isVideoTopologyComplete())
            return;

        mState.add(State.SEEK_PREVIEW);
        start();
    }

    @Override
    public void pause() {
        // The events are cleared before this session's lock is taken: a stream thread that pauses
        // after a seek preview or at the end holds its stream lock while it waits for this lock.
        if (mState.contains(State.PLAYING))
            clearAVEvents();
        synchronized (this) {
            Log.d(TAG, "pause in");
            // Only a PLAYING session changes; removing PLAYING stops both tick loops from
            // rescheduling.
            if (mState.contains(State.PLAYING)) {
                if (mAudioRenderer != null) {
                    mAudioRenderer.pause();
                    mState.remove(State.AUDIO_RUNNING);
                }

                mState.remove(State.PLAYING);
                mState.remove(State.SEEK_PREVIEW);
                updateSurfaceScreenOn();
                Log.d(TAG, "pause out");
                return;
            }
        }
    }

    /**
     * Clears every flag, quits both handler threads, then releases the video and audio streams;
     * each step takes the stream locks, so a running tick finishes first.
     */
    @Override
    public synchronized void stop() {
        mState.clear();
        updateSurfaceScreenOn();

        mDuration = 0;

        releaseTimers();
        uninitVideoStream();
        uninitAudioStream();

        mTrackInfo = EMPTY_TRACK_INFO;

        mVideoPresenter.clear();
    }

    /**
     * Beyond stop(), it releases the presenter, detaches the surface holder and its callback, and
     * drops queued mHandler messages.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release in");
        stop();
        mVideoPresenter.release();
        setSurfaceHolder(null);
        mHandler.removeCallbacksAndMessages(null);

        mVideoView = null;
        Log.d(TAG, "release out");
    }

    /**
     * Taking each stream lock waits out a running tick before that thread's queue is emptied.
     */
    private void clearAVEvents() {
        mVideoLock.lock();
        try {
            if (mVideoEventHandler != null)
                mVideoEventHandler.removeCallbacksAndMessages(null);
        } finally {
            mVideoLock.unlock();
        }
        mAudioLock.lock();
        try {
            if (mAudioEventHandler != null)
                mAudioEventHandler.removeCallbacksAndMessages(null);
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Looper.quit() ends each thread and drops its queued messages; nulling the handler lets
     * initHandlers create new threads next time.
     */
    private void releaseTimers() {
        mVideoLock.lock();
        try {
            if (mVideoEventHandler != null) {
                mVideoEventHandler.getLooper().quit();
                mVideoEventHandler = null;
            }
        } finally {
            mVideoLock.unlock();
        }
        mAudioLock.lock();
        try {
            if (mAudioEventHandler != null) {
                mAudioEventHandler.getLooper().quit();
                mAudioEventHandler = null;
            }
        } finally {
            mAudioLock.unlock();
        }
    }

    /**
     * Both branches start the renderer; AUDIOPLAYER_STARTED records that it has run once, which
     * getTimeSource requires before using the audio clock. An audio tick is then posted and
     * AUDIO_RUNNING set. Without a renderer nothing happens.
     */
    private void startAudioPlayer() {
        if (mAudioRenderer != null) {
            if (!mState.contains(State.AUDIOPLAYER_STARTED)) {
                mAudioRenderer.start();
                mState.add(State.AUDIOPLAYER_STARTED);
            } else {
                mAudioRenderer.start();
            }

            postNextAudioEvent(0);

            mState.add(State.AUDIO_RUNNING);
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Needs PREPARED; the subclass hook onSeekTo does the work.
     */
    @Override
    public final void seekTo(int msec) {
        ensurePrepared();
        onSeekTo(msec);
    }

    protected void onSeekTo(int msec) {
        mSeekNotificationSent = false;
        // The seek-complete flag is cleared so this seek gets its message. The long multiply
        // avoids int overflow: 3,000,000 ms times 1000 is 3,000,000,000, past the int range.
        seekToUs(msec * 1000L, SeekType.VIDEO_AUDIO);
    }

    /**
     * Replaces any pending seek but not one already running, clears all EOS flags so both streams
     * resume, previews when paused, and sets mCurrentPosition so getCurrentPosition() reports the
     * target until a frame or audio buffer comes out.
     */
    private synchronized void seekToUs(long timeUs, SeekType seekMode) {
        mPendingSeekCmd = new SeekCommand(timeUs, seekMode);

        // Clear EOS and let AV continue.
        mState.remove(State.AT_EOS);
        mState.remove(State.AUDIO_AT_EOS);
        mState.remove(State.VIDEO_AT_EOS);
        // start AV preview if not playing
        if (!mState.contains(State.PLAYING))
            startSeekPreview();
        mCurrentPosition = timeUs;
    }

    /**
     * Volatile because caller threads read it while handler threads reset it; -1 means no
     * override.
     */
    private volatile long mCurrentPosition = -1;

    /**
     * Order of sources: the seek-target override, then the video presenter (negative values raised
     * to 0), then the audio renderer, else 0.
     */
    private long getCurrentPositionUs() {
        if (mCurrentPosition >= 0)
            return mCurrentPosition;

        if (isVideoTopologyComplete())
            return Math.max(mVideoPresenter.getCurrentPosition(), 0);
        else if (mAudioRenderer != null)
            return mAudioRenderer.getCurrentPosition();
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        long positionUs = getCurrentPositionUs();
        // Converts to milliseconds, truncating: 2,345,678 us gives 2345 ms.
        return (int) (positionUs / 1000L);
    }

    /**
     * Keeps the longest duration seen: video 120,500,000 us gives 120500 ms, then audio
     * 120,480,000 us gives 120480, so mDuration stays 120500.
     */
    private void updateMediaDuration(MediaFormat videoFormat) {
        if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
            final int duration = (int) (videoFormat.getLong(MediaFormat.KEY_DURATION) / 1000L);
            if (duration > mDuration)
                mDuration = duration;
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    /**
     * Uses the video extractor when there is one, else the audio one; both were opened on the same
     * data source. With neither, the list is empty.
     */
    protected List<MediaFormat> getTrackFormat() {
        List<MediaFormat> outputTracks = new ArrayList<MediaFormat>();
        CLMediaExtractor extractor = mVideoSource != null ? mVideoSource : mAudioSource;
        if (extractor != null) {
            for (int i = 0; i < extractor.getTrackCount(); ++i) {
                outputTracks.add(extractor.getTrackFormat(i));
            }
        }
        return outputTracks;
    }

    /**
     * Builds MediaPlayer.TrackInfo objects by writing their parcel form and reading it back
     * through the CREATOR found by reflection. Each entry is a marker int, the track type, the MIME
     * type (API 28+), a language, "und" when unknown, and for audio a haptic flag (API 29+). If
     * reflection fails, the result is an empty array.
     */
    private TrackInfo[] createTrackInfo() {
        TrackInfo[] infos = null;
        Parcel p = Parcel.obtain();
        try {
            p.setDataPosition(0);

            List<MediaFormat> formats = getTrackFormat();
            // createTypedArray reads the element count first, so it leads the parcel.
            p.writeInt(formats.size());
            for (MediaFormat fmt : formats) {
                // Non-zero element marker for createTypedArray(), then track type and language.
                p.writeInt(2);
                if (CLMediaFormat.isAudio(fmt))
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                else if (CLMediaFormat.isVideo(fmt))
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                else
                    p.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);
                // API 28+ parcels the MIME type before the language.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    p.writeString(fmt.getString(MediaFormat.KEY_MIME));
                if (fmt.containsKey(MediaFormat.KEY_LANGUAGE))
                    p.writeString(fmt.getString(MediaFormat.KEY_LANGUAGE));
                else
                    p.writeString("und");
                // API 29+ audio tracks end with a has-haptic-channels flag.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && CLMediaFormat.isAudio(fmt))
                    p.writeInt(0);
            }

            try {
                Field fld = TrackInfo.class.getDeclaredField("CREATOR");
                fld.setAccessible(true);
                Parcelable.Creator<?> cls = (Parcelable.Creator<?>) fld.get(null);

                // Rewinds to the count before reading the entries back.
                p.setDataPosition(0);

                infos = p.createTypedArray((Parcelable.Creator<TrackInfo>) cls);
            } catch (Throwable t) {
                Log.e(TAG, "Reflection access error", t);
                infos = EMPTY_TRACK_INFO;
            }
        } finally {
            // Returns the parcel to the pool whether or not reading worked.
            p.recycle();
        }
        return infos;
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        return mTrackInfo;
    }

    @Override
    public final synchronized void selectTrack(int index) {
        ensurePrepared();
        onSelectTrack(index);
    }

    /**
     * Checks the index against the audio extractor's track count; a track that is not audio is
     * logged and ignored. A valid one is posted to the front of the audio queue, ahead of waiting
     * ticks, where onSelectAudioTrack switches to it. Without an audio source nothing happens.
     */
    protected void onSelectTrack(int index) {
        Log.d(TAG, "selectTrack " + index);
        if (mAudioSource != null) {
            if (index >= mAudioSource.getTrackCount()) {
                throw new IndexOutOfBoundsException("No such track!");
            } else {
                final MediaFormat fmt = mAudioSource.getTrackFormat(index);
                if (!CLMediaFormat.isAudio(fmt)) {
                    Log.w(TAG, "selectTrack: Track #" + index + " is not an audio track!");
                } else {
                    mAudioEventHandler.sendMessageAtFrontOfQueue(mAudioEventHandler.obtainMessage(AudioEventHandler.SELECT_AUDIO_TRACK, index, 0, fmt));
                }
            }
        }
    }

    @Override
    public final void deselectTrack(int index) {
        ensurePrepared();
        onDeselectTrack(index);
    }

    protected void onDeselectTrack(int index) {
        Log.w(TAG, "deselectTrack() is not supported by this backend. Use selectTrack() will deselect current selected track automatically.");
    }

    /**
     * Takes effect at the next prepare, when onInit opens extractors on it.
     */
    @Override
    public void setDataSource(DataSource source) {
        mDataSource = source;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mAudioStreamType = streamType;
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        mVideoView = videoView;
        mVideoPresenter.setVideoView(mVideoView);
    }

    /**
     * Only a change of value updates the holder; the task runs through the view, so with no view
     * set the flag is just stored.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mVideoView == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a VideoView");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * With no view set nothing is posted.
     */
    private void updateSurfaceScreenOn() {
        if (mVideoView != null) {
            mVideoView.post(mUpdateSurfaceScreenOnTask);
        }
    }

    /**
     * One instance for the session's whole life, so setSurfaceHolder removes the same callback it
     * added.
     */
    private final SurfaceCallback mSurfaceCallback = new SurfaceCallback(this);

    /**
     * Holds the session only weakly, so a holder that lives longer does not keep the session
     * alive.
     */
    private static class SurfaceCallback implements SurfaceHolder.Callback {
        private final WeakReference<MediaSession> mMSWeakRef;

        public SurfaceCallback(MediaSession player) {
            mMSWeakRef = new WeakReference<MediaSession>(player);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MediaSession session = mMSWeakRef.get();
            if (session != null) {
                // Wake up prepareVideoPresenter() waiting for a valid surface.
                synchronized (session) {
                    session.notifyAll();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Gives the surface to the presenter and rebuilds the decoder on it.
     */
    @Override
    @Deprecated
    public synchronized void setSurface(Surface surface) {
        Log.w(TAG, "setSurface() is called! You must call it again whenever the surface is destroyed and/or created. Otherwise the video will stop!");
        mVideoPresenter.setSurface(surface);
        restartVideoDecoder(surface);
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder sh) {
        mVideoPresenter.setSurfaceHolder(sh);
        setSurfaceHolder(sh);
    }

    /**
     * Does nothing for the same holder. Otherwise it moves the callback to the new holder and
     * rebuilds the decoder for that holder's surface; a null holder only tears the decoder down.
     */
    private void setSurfaceHolder(SurfaceHolder holder) {
        if (mSurfaceHolder == holder)
            return;

        if (mSurfaceHolder != null)
            mSurfaceHolder.removeCallback(mSurfaceCallback);

        mSurfaceHolder = holder;
        if (mSurfaceHolder != null) {
            mSurfaceHolder.addCallback(mSurfaceCallback);

            // Make sure we can de-select the old surface and swap
            restartVideoDecoder(mSurfaceHolder.getSurface());
        } else {
            restartVideoDecoder(null);
        }
    }

    private SurfaceHolder mSurfaceHolder;

    /**
     * Only stored; it applies when the next decoder is created with a surface.
     */
    @Override
    public void setVideoScalingMode(int mode) {
        Log.w(TAG, "setVideoScalingMode() is called, this feature may not play well with CLVideoView.");
        mVideoScalingMode = mode;
    }
    
    private void ensurePrepared() {
        if (!mState.contains(State.PREPARED))
            throw new IllegalStateException("MediaSession has not been prepared yet!");
    }

    public CLTimedTextRenderer getTimedTextRenderer() {
        return mVideoPresenter.getTimedTextRenderer();
    }

    /**
     * Playback rate is handled by the audio renderer, so without audio this throws.
     */
    @Override
    public void setPlaybackRate(int rate) {
        if (mAudioRenderer == null)
            throw new IllegalStateException();
        mAudioRenderer.setRate(rate);
    }

    @Override
    public int getPlaybackRate() {
        if (mAudioRenderer == null)
            throw new IllegalStateException();
        return mAudioRenderer.getRate();
    }

    @Override
    public int[] getRateChangeCapability() {
        if (mAudioRenderer == null)
            throw new IllegalStateException();
        return mAudioRenderer.getRateChangeCaps();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("setWakeMode() is unsupported!");
    }

    @Override
    public void forwardStep() {
    }

    @Override
    public void backwardStep() {
    }

    @Override
    public Bitmap captureFrame() {
        if (null == mVideoPresenter) {
            throw new RuntimeException(new IllegalStateException("VideoPresenter not available"));
        } else {
            return mVideoPresenter.captureFrame();
        }
    }
}
