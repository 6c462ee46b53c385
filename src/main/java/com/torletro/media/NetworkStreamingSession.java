/*
 * Plays a media source through an extractor and platform decoders using three handler threads. A
 * master thread initializes tracks, feeds extractor samples to the audio and video decoders, and
 * runs seeks and audio-track switches; separate video and audio threads poll decoder output every
 * few milliseconds. Video frames are held one at a time and rendered or dropped against a clock
 * taken from the audio renderer while it runs, otherwise from a system time source. A seek flushes
 * both decoders, repositions the extractor and completes only once each present stream has
 * produced output at the new position. Calls must follow prepare() or prepareAsync(), which post
 * INIT to the master thread; start(), pause() and seekTo() then drive everything through the state
 * set and handler messages, and stop() clears the state and quits all three threads.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.extra.AdvancedPlayer;
import com.torletro.media.utility.FrameCounter;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.CLVideoView.RenderMode;
import com.torletro.media.video.VideoPresenter;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@TargetApi(16)
class NetworkStreamingSession extends MediaSessionAdaptor implements AdvancedPlayer {
	private static final String TAG = "MediaSession2";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_NO_AUDIO = false && DEBUG;
	private static final boolean DEBUG_NO_VIDEO = false && DEBUG;
	private static final boolean DEBUG_SEEK = false && DEBUG;
	private static final boolean DEBUG_SYNC = false && DEBUG;
	private static final boolean DEBUG_SEEK_OR_SYNC = false && DEBUG_SEEK && DEBUG_SYNC;
	private static final boolean DEBUG_FPS = false && DEBUG;
	private static final boolean DMP_LOGO_BUILD = false;
	private final FrameCounter mFrameCounter = new FrameCounter(TAG);

	private static final long VIDEO_EVENT_INTERVAL = 8; // in milliseconds
	private static final long AUDIO_EVENT_INTERVAL = 10; // in milliseconds
	/**
	 * 5,000,000 us, i.e. 5 s. A first decoded frame after a seek that lies at least this far from
	 * the requested time is treated as stale, and the wait is retried.
	 */
	private static final long SEEK_WORKAROUND_THRESHOLD_US = 5000 * 1000;
	/**
	 * Retries allowed per seek command. After 10 retries, the far-off frame is accepted as the
	 * seek position.
	 */
	private static final int SEEK_WORKAROUND_ATTEMPTS = 10;

	// Direct fields that subclasses can hold a reference / use the
	// corresponding lock that is currently held:
	protected final StateSet mState = new StateSet();
	/**
	 * Built by onInit from the extractor's track formats and reset to the shared empty array by
	 * stop(), so it is never null.
	 */
	protected MediaPlayer.TrackInfo[] mTrackInfo = EMPTY_TRACK_INFO;
	protected int mVideoWidth;
	protected int mVideoHeight;
	protected DataSource mDataSource;
	/**
	 * Milliseconds: the largest KEY_DURATION seen among the initialized tracks, zeroed by stop().
	 */
	protected int mDuration;

	// State shared by MasterThread, AudioThread, and VideoThread:
	// VideoThread should always sync its reads/writes to mVideo* accordingly if thread is created
	//
	// MasterThread should always sync its reads/writes to mExtractor and mSeek if
	// any other thread is created.
	protected CLMediaExtractor mExtractor;
	/**
	 * Non-null while a seek runs: set by onSeekInput after the flush and cleared by
	 * finishSeekIfNecessary once both streams have marked it done. While it is set, video frames
	 * are shown without waiting for the clock.
	 */
	private StreamingSeekCommand mCurrentSeekCmd;

	// Track indices of selected a/v tracks:
	protected int mVideoTrackIndex = -1;
	protected int mAudioTrackIndex = -1;
	/**
	 * Passed to each new AudioRenderer, so a change applies only to renderers created afterwards.
	 */
	private int mAudioStreamType = AudioManager.STREAM_MUSIC;
	
	/**
	 * True when the selected audio track is raw PCM: no decoder exists, and the master thread
	 * reads samples into mAudioRawBuffer and hands them straight to the renderer.
	 */
	private boolean mAudioIsRaw;
	protected AudioRenderer mAudioRenderer;

	// State shared by Master, and VideoThread:
	// They should always sync reads/writes to mAudioRenderer

	// The positions of the two timers may or may not occasionally drift slightly
	// apart, use the first TimeSource instance to adjust the second one.
	// The following always synced to mVideoLock,
	// Writes to mSystemTimeSource require further synced with mAudioLock
	private final SystemTimeSource mSystemTimeSource = new SystemTimeSource();
	
	// Use only one VideoThread
	private int mLastVideoOutputBufferIndex = -1; // synced with mVideoLock
	/**
	 * Copy of the held frame's BufferInfo, kept because the next dequeue overwrites
	 * mVideoBufferInfo; reset to zeros when the held frame is released.
	 */
	private final MediaCodec.BufferInfo mLastVideoOutputBufferInfo = new MediaCodec.BufferInfo(); // synced with
																									// mVideoLock
	protected final Object mMainLock = new Object();
	/**
	 * Guards the audio decoder, renderer and buffers; onAudioEvent runs under it.
	 */
	protected final Object mAudioLock = new Object();
	/**
	 * Guards the video decoder, the held frame and presenter calls; onVideoEvent runs under it.
	 */
	protected final Object mVideoLock = new Object();
	protected CLMediaCodec mVideoDecoder; // synced with mVideoLock
	protected CLMediaCodec mAudioDecoder;

	private MediaFormat mVideoInputFormat;
	private MediaFormat mVideoOutputFormat;

	/**
	 * Scratch info for audio dequeues; raw audio reuses it to describe each extractor sample.
	 */
	private final MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
	private final MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();

	/**
	 * Each handler runs on its own HandlerThread. initHandlers creates them, and releaseTimers
	 * sets them to null after quitting their loopers.
	 */
	private Handler mMasterHandler;
	private Handler mVideoHandler;
	private Handler mAudioHandler;

	private ByteBuffer[] mAudioOutputBuffers;
	private ByteBuffer[] mVideoOutputBuffers;
	protected ByteBuffer[] mAudioInputBuffers;
	protected ByteBuffer[] mVideoInputBuffers;
	/**
	 * 8192-byte direct buffer for raw PCM samples, allocated only when the audio track is raw.
	 */
	private ByteBuffer mAudioRawBuffer;

	protected final VideoPresenter mVideoPresenter = new VideoPresenter();
	protected CLVideoView.RenderMode mRenderMode = CLVideoView.RenderMode.EGL_IMAGE_EXTERNAL;
	private SurfaceHolder mSurfaceHolder;
	boolean mScreenOnWhilePlaying;
	CLVideoView mVideoView;

	/**
	 * The video scaling mode if the video is not output to a VideoView, used for {@link MediaCodec}
	 * and {@link Surface}. If it's defined, it must be one of
	 * {@link MediaCodec#VIDEO_SCALING_MODE_SCALE_TO_FIT} and
	 * {@link MediaCodec#VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}.
	 */
	private int mVideoScalingMode;

	/**
	 * Limits the seek-complete callback to one per onSeekTo call. Internal seeks from start() or a
	 * decoder restart reuse the flag, so once it is set they send no callback.
	 */
	private boolean mSeekNotificationSent;

	/**
	 * Set together with a front-of-queue master message so the running input loop stops and lets
	 * that message run; the loop clears it.
	 */
	private volatile boolean mHasUrgentEvent;

	/**
	 * Frames rendered since the last drop. Zero means the next late frame is rendered instead of
	 * dropped, so two frames in a row are never dropped.
	 */
	private long mSinceLastDropped;
	private long mLastAudioTime;

	/**
	 * Set once end of input has been handed to the audio or video stream; cleared by a seek.
	 */
	private boolean mAudioInputEos;
	private boolean mVideoInputEos;
	private static final MediaPlayer.TrackInfo[] EMPTY_TRACK_INFO = new MediaPlayer.TrackInfo[0];

	public Set getState() {
		return mState.view();
	}

	@Override
	public boolean isPlaying() {
		return getState().contains(StateSet.State.PLAYING);
	}

	/**
	 * Marks one stream at EOS; a stream without a complete topology counts as finished. Once both
	 * are done, it completes any open seek, pauses and sends 2 to mHandler. After AT_EOS is set,
	 * further calls do nothing. A session that is not playing (stop() has cleared its state) is
	 * left alone: pausing it would wait for the lock that stop() holds while stop() waits for
	 * this stream's lock.
	 */
	protected void checkAndNotifyStreamDoneEvent(StateSet.State status) {
		Log.d(TAG, "checkAndNotifyStreamDoneEvent " + status);
		if (mState.contains(StateSet.State.AT_EOS) || !mState.contains(StateSet.State.PLAYING)) {
			return;
		}
		mState.add(status);
		if (!isAudioTopologyComplete())
			mState.add(StateSet.State.AUDIO_AT_EOS);
		if (!isVideoTopologyComplete())
			mState.add(StateSet.State.VIDEO_AT_EOS);
		// The check and the AT_EOS mark are one step, so when two threads see the end at once only
		// one pauses (two would deadlock on the stream locks) and completion is sent once.
		boolean reachedEos;
		synchronized (mState) {
			reachedEos = !mState.contains(StateSet.State.AT_EOS) && //
					mState.contains(StateSet.State.AUDIO_AT_EOS) && //
					mState.contains(StateSet.State.VIDEO_AT_EOS);
			if (reachedEos)
				mState.add(StateSet.State.AT_EOS);
		}
		if (reachedEos) {
			// Completes any running seek first, so its callback is still delivered when playback
			// stops at the end.
			finishSeek();
			Log.d(TAG, "AT_EOS");
			pause();
			mHandler.sendEmptyMessage(2);
		}
	}

	private boolean isVideoTopologyComplete() {
		// Video counts as present only with both a selected track and a decoder; video has no raw
		// path.
		return mVideoTrackIndex >= 0 && mVideoDecoder != null;
	}

	private boolean isAudioTopologyComplete() {
		// Audio counts as present with a selected track and either raw PCM or a decoder.
		return mAudioTrackIndex >= 0 && (mAudioIsRaw || mAudioDecoder != null);
	}

	private boolean needSeekVideo() {
		// True while a seek runs and no video frame at the new position has been accepted yet.
		return mCurrentSeekCmd != null && !mCurrentSeekCmd.isVideoDone();
	}

	private boolean needSeekAudio() {
		return mCurrentSeekCmd != null && !mCurrentSeekCmd.isAudioDone();
	}

	private boolean seekPending() {
		// Checks the master queue for a SEEK message not yet handled; seekToUs keeps at most one
		// there.
		return mMasterHandler.hasMessages(StreamingMasterHandler.SEEK);
	}

	private boolean shouldSkipAudio() {
		// Audio samples and output are dropped while another seek waits, during a paused seek
		// preview, and after an audio-track switch until the next video sample is fed.
		return seekPending() || //
				mState.contains(StateSet.State.SEEK_PREVIEW) || mState.contains(StateSet.State.SKIP_AUDIO);
	}

	private static Handler newHandlerThread(final String name, final Handler.Callback callback) {
		// The thread is started before getLooper(), which blocks until the looper exists.
		final HandlerThread thread = new HandlerThread(name);
		thread.start();
		return new Handler(thread.getLooper(), callback);
	}

	/**
	 * Creates only the missing threads, so prepareAsync after stop() rebuilds them and repeated
	 * calls reuse them. Subclasses then receive the three loopers through onInitHandlers.
	 */
	private void initHandlers() {
		if (mMasterHandler == null)
			mMasterHandler = newHandlerThread("MediaSession.Master", new StreamingMasterHandler(this));
		if (mVideoHandler == null)
			mVideoHandler = newHandlerThread("MediaSession.Video", new StreamingVideoHandler(this));
		if (mAudioHandler == null)
			mAudioHandler = newHandlerThread("MediaSession.Audio", new StreamingAudioHandler(this));
		onInitHandlers(mMasterHandler.getLooper(), mAudioHandler.getLooper(), mVideoHandler.getLooper());
	}

	protected void onInitHandlers(Looper master, Looper audio, Looper video) {
	}

	final void postNextVideoEvent(long delay) {
		// Events are posted only while PLAYING, so clearing that flag ends each event loop after
		// the event that is running.
		if (mState.contains(StateSet.State.PLAYING))
			mVideoHandler.sendEmptyMessageDelayed(StreamingVideoHandler.PROCESS_VIDEO, delay);
	}

	final void postNextAudioEvent(long delay) {
		if (mState.contains(StateSet.State.PLAYING))
			mAudioHandler.sendEmptyMessageDelayed(StreamingAudioHandler.PROCESS_AUDIO, delay);
	}

	private void notifyAudioTrackChanged() {
		// Notify if there is new active audio track
		if (mAudioTrackIndex >= 0) {
			// Carries the selected audio track index in arg2.
			mHandler.sendMessage(mHandler.obtainMessage(200, 5203, mAudioTrackIndex));
		}
	}

	private boolean isValidSurface() {
		// Requires mSurfaceHolder to be non-null.
		final Surface surface = mSurfaceHolder.getSurface();
		return surface != null && surface.isValid();
	}

	private synchronized void prepareVideoPresenter() throws InterruptedException {
		mVideoPresenter.setRenderMode(mRenderMode);
		// Switching holders restarts the video decoder on the holder's surface, but only when a
		// video format is already known.
		setSurfaceHolder(mVideoPresenter.getSurfaceHolder());
		if (mSurfaceHolder != null && !isValidSurface()) {
			Log.w(TAG, "Surface is not avaliable yet!");
			mState.add(StateSet.State.WANT_SURFACE);
			// Blocks the master thread in wait() on this session, which releases its lock, and
			// re-checks after each wake-up. With no holder at all, the wait is skipped.
			while (!isValidSurface())
				wait();
			Log.i(TAG, "Surface is avaliable now, here we go!");
		}
	}

	private void initAudioBuffers() {
		// Null when there is no audio decoder, as with raw PCM or after teardown.
		mAudioInputBuffers = (mAudioDecoder != null) ? mAudioDecoder.getInputBuffers() : null;
		mAudioOutputBuffers = (mAudioDecoder != null) ? mAudioDecoder.getOutputBuffers() : null;
	}

	private void initVideoBuffers() {
		mVideoInputBuffers = (mVideoDecoder != null) ? mVideoDecoder.getInputBuffers() : null;
		mVideoOutputBuffers = (mVideoDecoder != null) ? mVideoDecoder.getOutputBuffers() : null;
	}

	/**
	 * Runs on the master thread for INIT. Both outcomes clear PREPARING, which prepare() waits
	 * for: success sets PREPARED and sends 1, while any Throwable sets PREPARE_CANCELLED and sends
	 * 100.
	 */
	final void init() {
		try {
			prepareVideoPresenter();
			onInit();
			mState.remove(StateSet.State.PREPARING);
			mState.add(StateSet.State.PREPARED);
			mHandler.sendEmptyMessage(1);
			notifyAudioTrackChanged();
		} catch (Throwable e) {
			Log.e(TAG, "init", e);
			mState.remove(StateSet.State.PREPARING);
			mState.add(StateSet.State.PREPARE_CANCELLED);
			mHandler.sendEmptyMessage(100);
		}
	}

	protected void onInit() {
		Log.d(TAG, "onInit");
		CLMediaExtractor extractor = CLMediaExtractor.create(mDataSource);
		// Takes the first audio track and the first video track whose stream starts; if a track's
		// init throws, the scan moves on to the next track of that kind. mExtractor is assigned
		// only after at least one stream was found.
		mAudioTrackIndex = mVideoTrackIndex = -1;
		for (int i = 0; i < extractor.getTrackCount(); ++i) {
			MediaFormat fmt = extractor.getTrackFormat(i);
			if (mAudioTrackIndex < 0 && CLMediaFormat.isAudio(fmt)) {
				try {
					initAudioStream(fmt);
				} catch (Throwable e) {
					continue;
				}
				// The track is selected only after its stream initialized, so a track that failed
				// stays unselected.
				extractor.selectTrack(i);
				mAudioTrackIndex = i;
				Log.d(TAG, "[onInit] mActiveAudioIndex: " + i);
			} else if (mVideoTrackIndex < 0 && CLMediaFormat.isVideo(fmt)) {
				try {
					initVideoStream(fmt);
				} catch (Throwable e) {
					continue;
				}
				extractor.selectTrack(i);
				mVideoTrackIndex = i;
				Log.d(TAG, "[onInit] mActiveVideoIndex: " + i);
			}
			// Stops scanning once both kinds are found.
			if (mAudioTrackIndex >= 0 && mVideoTrackIndex >= 0)
				break;
		}
		if (mAudioTrackIndex < 0 && mVideoTrackIndex < 0)
			throw new IllegalStateException("No vaild audio and video stream.");
		mExtractor = extractor;
		// Built after mExtractor is set, since getTrackFormat reads it.
		mTrackInfo = createTrackInfo();
	}

	@Override
	public void prepare() {
		prepareAsync();
		// Blocks the caller for up to 15000 ms until init clears PREPARING; a cancelled prepare
		// also clears it.
		if (!mState.waitNoneOf(15000L, StateSet.State.PREPARING)) {
			throw new IllegalStateException("prepare() timeout!");
		}
	}

	@Override
	public synchronized void prepareAsync() {
		initHandlers();
		// PREPARING is set before INIT is posted, so prepare() cannot miss the flag before init
		// has run.
		mState.add(StateSet.State.PREPARING);
		mState.remove(StateSet.State.PREPARED);
		mState.remove(StateSet.State.PREPARE_CANCELLED);
		mMasterHandler.sendEmptyMessage(StreamingMasterHandler.INIT);
	}

	/**
	 * Returns false only when no decoder exists for the MIME type; raw PCM needs none. For
	 * compressed audio, the renderer is created later from the decoder's output format.
	 */
	private boolean initAudioDecoder(MediaFormat format) {
		boolean ok = true;
		String type = format.getString(MediaFormat.KEY_MIME);
		Log.d(TAG, "audio type: " + type);
		if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(type)) {
			mAudioIsRaw = true;
			mAudioRawBuffer = ByteBuffer.allocateDirect(8192);
			updateMediaDuration(format);
		} else {
			mAudioIsRaw = false;
			final CLMediaCodec decoder = CLMediaCodec.createDecoderByType(type);
			if (decoder == null) {
				Log.d(TAG, "No audio decoder for " + type);
				ok = false;
			} else {
				// Configured with no surface and no crypto.
				decoder.configure(format, null, null, 0);
				decoder.start();
				mAudioDecoder = decoder;
				initAudioBuffers();
				updateMediaDuration(format);
			}
		}
		return ok;
	}

	private void initAudioOutput(MediaFormat format) {
		// Any earlier renderer is released first, so at most one exists.
		if (mAudioRenderer != null) {
			mAudioRenderer.release();
			mAudioRenderer = null;
		}
		mAudioRenderer = new AudioRenderer(mAudioStreamType);
		// On failure, mAudioRenderer is set back to null before the exception propagates.
		if (mAudioRenderer.InitAudioOutput(format, true) == null) {
			mAudioRenderer.release();
			mAudioRenderer = null;
			throw new RuntimeException("Cannot initialize audio output.");
		}
	}

	// These methods may be called during either "set extractor" or
	// "set active video"
	protected final void initAudioStream(MediaFormat audioFormat) {
		// Tears down the current audio stream first, which also unselects its extractor track and
		// sets mAudioTrackIndex to -1; callers select the new track themselves afterwards. On
		// failure, the partial stream is torn down again before rethrowing.
		synchronized (mAudioLock) {
			try {
				uninitAudioStream();
				if (!initAudioDecoder(audioFormat))
					throw new RuntimeException("Cannot create audio decoder.");
				if (mAudioIsRaw)
					initAudioOutput(audioFormat);
			} catch (RuntimeException e) {
				Log.e(TAG, "uninitAudioStream", e);
				uninitAudioStream();
				throw e;
			}
		}
	}

	private void uninitAudioStream() {
		synchronized (mAudioLock) {
			mAudioIsRaw = false;
			mAudioRawBuffer = null;
			if (mAudioTrackIndex >= 0) {
				if (mExtractor != null)
					mExtractor.unselectTrack(mAudioTrackIndex);
				mAudioTrackIndex = -1;
			}
			if (mAudioRenderer != null) {
				mAudioRenderer.release();
				mAudioRenderer = null;
			}
			// Removing AUDIO_RUNNING lets startAudioPlayer start the next renderer.
			mState.remove(StateSet.State.AUDIO_RUNNING);
			if (mAudioDecoder != null) {
				mAudioDecoder.stop();
				mAudioDecoder.release();
				mAudioDecoder = null;
			}
			// Sets the buffer arrays to null now that the decoder is gone.
			initAudioBuffers();
		}
	}

	/**
	 * The surface may be null, which configures the decoder without an output surface. The scaling
	 * mode is applied only with a surface and a mode that has been set. Returns false when no
	 * decoder matches the MIME type.
	 */
	private boolean initVideoDecoder(Surface surface) {
		boolean ok = false;
		Log.d(TAG, "ENTER initVideoDecoder " + surface);
		final String type = mVideoInputFormat.getString(MediaFormat.KEY_MIME);
		Log.d(TAG, "video type: " + type);
		mVideoDecoder = CLMediaCodec.createDecoderByType(type);
		if (mVideoDecoder == null) {
			Log.d(TAG, "No video decoder for " + type);
		} else {
			mVideoDecoder.configure(mVideoInputFormat, surface, null, 0);
			// configure and start
			if (surface != null && mVideoScalingMode != 0)
				mVideoDecoder.setVideoScalingMode(mVideoScalingMode);
			mVideoDecoder.start();
			initVideoBuffers();
			Log.d(TAG, "LEAVE initVideoDecoder");
			ok = true;
		}
		return ok;
	}

	private void uninitVideoDecoder() {
		if (mVideoDecoder != null) {
			mVideoOutputFormat = null;
			// The held output frame is handed back before the decoder stops.
			releaseVideoFrame(mLastVideoOutputBufferIndex);
			mVideoDecoder.stop();
			mVideoDecoder.release();
			mVideoDecoder = null;
			initVideoBuffers();
		}
	}

	/**
	 * Acts only once a video format is known. A null surface leaves the video decoder torn down.
	 * Otherwise the decoder is rebuilt on the surface and the stream seeks to the presenter's
	 * position (clamped to 0), so decoding restarts from a sync sample there.
	 */
	final void restartVideoDecoder(Surface surface) {
		synchronized (mVideoLock) {
			if (mVideoInputFormat != null) {
				uninitVideoDecoder();
				if (surface != null) {
					initVideoDecoder(surface);
					seekToUs(Math.max(mVideoPresenter.getCurrentPosition(), 0L));
				}
			}
		}
	}

	protected final void initVideoStream(MediaFormat videoFormat) {
		synchronized (mVideoLock) {
			try {
				uninitVideoStream();
				updateMediaDuration(videoFormat);
				// Stored before initVideoDecoder runs, because that method reads the MIME type and
				// configuration from it.
				mVideoInputFormat = videoFormat;
				if (!initVideoDecoder(mVideoPresenter.getSurface()))
					throw new RuntimeException("Cannot create video decoder.");
				// Reports the container's size now; a later output format change reports the
				// decoder's size instead.
				notifyVideoSizeChanged(mVideoInputFormat);
			} catch (RuntimeException e) {
				Log.e(TAG, "initVideoStream", e);
				uninitVideoStream();
				throw e;
			}
		}
	}

	private void uninitVideoStream() {
		synchronized (mVideoLock) {
			mVideoWidth = mVideoHeight = 0;
			mVideoInputFormat = null;
			if (mVideoTrackIndex >= 0) {
				if (mExtractor != null)
					mExtractor.unselectTrack(mVideoTrackIndex);
				mVideoTrackIndex = -1;
			}
			uninitVideoDecoder();
		}
	}

	protected void notifyVideoSizeChanged(MediaFormat fmt) {
		// Width goes in arg1 and height in arg2 of message 5; this is called for both container
		// and decoder output formats.
		mVideoWidth = fmt.getInteger(MediaFormat.KEY_WIDTH);
		mVideoHeight = fmt.getInteger(MediaFormat.KEY_HEIGHT);
		mHandler.sendMessage(mHandler.obtainMessage(5, mVideoWidth, mVideoHeight));
	}

	/**
	 * A rendered buffer goes to the presenter together with the decoder and its index; otherwise
	 * it returns to the decoder without being shown.
	 */
	private void renderAndReleaseVideoFrame(int frameIndex, boolean shouldRender, long pts) {
		if (shouldRender) {
			mVideoPresenter.render(mVideoDecoder, mVideoOutputBuffers[frameIndex], frameIndex, pts);
		} else {
			mVideoDecoder.releaseOutputBuffer(frameIndex, false);
		}
	}

	/**
	 * Ends ownership of the held frame. If the given index is the held one, that frame is rendered
	 * or released according to shouldRender; otherwise the held frame is discarded unshown and the
	 * given index is rendered or released. Does nothing without a decoder or with a negative
	 * index.
	 */
	private void releaseVideoFrame(int nextFrameIndex, boolean shouldRender, long pts) {
		synchronized (mVideoLock) {
			if (mVideoDecoder == null || nextFrameIndex < 0)
				return;
			if ((mLastVideoOutputBufferIndex == -1) && (mLastVideoOutputBufferInfo == null)) {
				renderAndReleaseVideoFrame(nextFrameIndex, shouldRender, pts);
			} else if (nextFrameIndex == mLastVideoOutputBufferIndex) {
				renderAndReleaseVideoFrame(mLastVideoOutputBufferIndex, shouldRender, pts);
				mLastVideoOutputBufferIndex = -1;
				mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
			} else {
				mVideoDecoder.releaseOutputBuffer(mLastVideoOutputBufferIndex, false);
				mLastVideoOutputBufferIndex = -1;
				mLastVideoOutputBufferInfo.set(0, 0, 0, 0);
				renderAndReleaseVideoFrame(nextFrameIndex, shouldRender, pts);
			}
		}
	}

	private void renderVideoFrame(int nextFrameIndex, long pts) {
		// Clearing the seek target makes getCurrentPosition follow the presenter again once a
		// frame is shown.
		mCurrentPosition = -1;
		releaseVideoFrame(nextFrameIndex, true, pts);
	}

	private void releaseVideoFrame(int nextFrameIndex) {
		releaseVideoFrame(nextFrameIndex, false, -1);
	}

	/**
	 * Runs on the master thread. With no seek active, it takes the main, video and audio locks in
	 * that order, flushes both decoders, moves the extractor, installs the command and then feeds
	 * input at once. While a seek is still running, the command is re-queued unless a newer SEEK
	 * is already waiting, in which case this one is dropped.
	 */
	final void onSeekInput(StreamingSeekCommand seekCmd) {
		if (mCurrentSeekCmd == null) {
			synchronized (mMainLock) {
				synchronized (mVideoLock) {
					synchronized (mAudioLock) {
						if (mVideoDecoder != null) {
							mVideoDecoder.flush();
							// Flushing invalidates the held output buffer, so its index is
							// forgotten rather than released.
							mLastVideoOutputBufferIndex = -1;
						}
						if (mAudioDecoder != null)
							mAudioDecoder.flush();
						mExtractor.seekTo(seekCmd.getRequestedTimeUs(), 2); // closest sync sample
						mCurrentSeekCmd = seekCmd;
						// The input EOS flags are cleared so end of stream can be queued again
						// after the new position.
						mAudioInputEos = mVideoInputEos = false;
					}
				}
				onProcessInput();
			}
		} else {
			synchronized (this) {
				if (!seekPending()) {
					mMasterHandler.sendMessage(mMasterHandler.obtainMessage(StreamingMasterHandler.SEEK, seekCmd));
				}
			}
		}
	}

	/**
	 * Feeds extractor samples to the decoders on the master thread until playback stops, a decoder
	 * has no free input buffer, input ends, or another master message must run first.
	 */
	final void onProcessInput() {
		while (true) {
			if (!mState.contains(StateSet.State.PLAYING)) {
				break;
			}
			// An urgent message, or a newly queued seek when none is active, makes the loop yield:
			// PROCESS_INPUT goes to the back of the queue so the other message runs first. A SEEK
			// that arrives while a seek is active does not interrupt the loop.
			if (mHasUrgentEvent || (seekPending() && mCurrentSeekCmd == null)) {
				mHasUrgentEvent = false;
				mMasterHandler.sendEmptyMessage(StreamingMasterHandler.PROCESS_INPUT);
				break;
			}
			synchronized (mMainLock) {
				int trackIndex = mExtractor.getSampleTrackIndex();
				// A negative track index means the extractor has no sample now. Each stream gets
				// end of stream once: decoders receive an empty EOS buffer, while raw or
				// decoder-less audio and absent video are marked done directly. Retries every 10
				// ms until both streams are done.
				if (trackIndex < 0) {
					if (!mAudioInputEos) {
						if (mAudioIsRaw || mAudioDecoder == null) {
							mAudioInputEos = true;
							checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
						} else {
							mAudioInputEos = queueInputEndOfStream(mAudioDecoder);
						}
					}
					if (!mVideoInputEos) {
						if (mVideoDecoder == null) {
							mVideoInputEos = true;
							checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
						} else {
							mVideoInputEos = queueInputEndOfStream(mVideoDecoder);
						}
					}
					if (!mAudioInputEos || !mVideoInputEos)
						mMasterHandler.sendEmptyMessageDelayed(StreamingMasterHandler.PROCESS_INPUT, 10);
					break;
				} else {
					final StreamingTrackType trackType;
					if (trackIndex == mAudioTrackIndex) {
						trackType = StreamingTrackType.Audio;
					} else if (trackIndex == mVideoTrackIndex) {
						trackType = StreamingTrackType.Video;
					} else {
						// A sample from an unselected track is skipped, and the loop restarts
						// through a new message.
						Log.w(TAG, "Got a sample from inactive track #" + trackIndex + ", ignoring ...");
						mExtractor.advance();
						mMasterHandler.sendEmptyMessage(StreamingMasterHandler.PROCESS_INPUT);
						break;
					}
					// A false result ends this pass: either no input buffer was free (a retry is
					// already posted) or input ended.
					if (!processOneInput(trackType))
						break;
				}
			}
		}
	}

	/**
	 * Queues an empty END_OF_STREAM input buffer; returns false when no input buffer is free.
	 */
	private boolean queueInputEndOfStream(CLMediaCodec codec) {
		final int bufferIndex = codec.dequeueInputBuffer(0L);
		if (bufferIndex < 0)
			return false;
		codec.queueInputBuffer(bufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		return true;
	}

	private boolean processOneInput(StreamingTrackType trackType) {
		final CLMediaCodec codec;
		final ByteBuffer[] buffers;
		if (trackType == StreamingTrackType.Audio) {
			// While video still looks for its seek frame, audio samples are discarded, so audio
			// input restarts only after the video seek frame is accepted.
			if (needSeekVideo()) {
				return mExtractor.advance();
			}
			if (shouldSkipAudio()) {
				return mExtractor.advance();
			}
			// Raw PCM bypasses any codec; the sample goes to the renderer from this thread.
			if (mAudioIsRaw)
				return fillAudioOutputBufferFromExtractor();
			codec = mAudioDecoder;
			buffers = mAudioInputBuffers;
		} else {
			// A video sample ends the skip that an audio-track switch started.
			mState.remove(StateSet.State.SKIP_AUDIO);
			codec = mVideoDecoder;
			buffers = mVideoInputBuffers;
		}
		// Zero timeout: when every input buffer is busy, input is retried in 10 ms instead of
		// blocking the master thread.
		final int bufferIndex = codec.dequeueInputBuffer(0L);
		if (bufferIndex < 0) {
			mMasterHandler.sendEmptyMessageDelayed(StreamingMasterHandler.PROCESS_INPUT, 10);
			return false;
		} else {
			boolean endOfStream = false;
			int offset = 0, sampleSize = 0;
			long presentationTimeUs = 0;
			sampleSize = mExtractor.readSampleData(buffers[bufferIndex], offset);
			// A negative size means no more data; an empty buffer flagged END_OF_STREAM is queued
			// instead.
			if (sampleSize < 0) {
				Log.d(TAG, "INPUT EOS");
				sampleSize = 0;
				endOfStream = true;
			} else {
				presentationTimeUs = mExtractor.getSampleTime();
			}
			// Extractor sync sample flag maps to the codec's sync frame flag
			int flags = (mExtractor.getSampleFlags() & 1) != 0 ? //
					MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
			if (endOfStream)
				flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
			codec.queueInputBuffer(bufferIndex, offset, sampleSize, presentationTimeUs, flags);
			if (!endOfStream) {
				if (!mExtractor.advance()) // may return false if input is temporarily
											// unavailable
					endOfStream = true;
			}
			// Returns whether the loop may read another sample.
			return !endOfStream;
		}
	}

	/**
	 * Runs on the video thread every few milliseconds while playing, and re-posts itself in
	 * finally. Outside a seek, a held frame is re-timed before anything new is dequeued; during a
	 * seek, the first decoded frame within range becomes the seek position.
	 */
	final void onVideoEvent() {
		if (!mState.contains(StateSet.State.PLAYING)) {
			Log.w(TAG, "[onVideoEvent] not playing");
			return;
		}
		long nextDelay = VIDEO_EVENT_INTERVAL;
		synchronized (mVideoLock) {
			try {
				if (mVideoDecoder == null) {
					Log.w(TAG, "[onVideoEvent] Video not ready");
					return;
				}
				if (mCurrentSeekCmd == null && mLastVideoOutputBufferIndex != -1) {
					// A frame that was too early stays held, so it is timed again here instead of
					// dequeuing a new one.
					nextDelay = syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
					return;
				}
				boolean enoughSleep = false;
				if (needSeekVideo()) {
					// Waits up to 2000 us for output; if none arrives, the next event retries
					// after the default interval.
					if (fillVideoOutputBuffer(2000) < 0)
						return;
					// For example, a request for 60,000,000 us answered by a frame at 10,000,000
					// us is 50 s off, at least the 5 s threshold. While fewer than 10 attempts
					// have been used, that frame is not accepted, and the next event runs with no
					// delay.
					if (mCurrentSeekCmd.mSeekWorkaroundAttempts < SEEK_WORKAROUND_ATTEMPTS && //
							Math.abs(mLastVideoOutputBufferInfo.presentationTimeUs
									- mCurrentSeekCmd.getRequestedTimeUs()) >= SEEK_WORKAROUND_THRESHOLD_US) {
						// This might be decoder's limitation, workaround by
						// retrying on the next video event
						final long pts = mLastVideoOutputBufferInfo.presentationTimeUs;
						Log.w(TAG, "[onVideoEvent] The decoder sent a buffer before seek. presentationTimeUs: " + pts);
						// There are many threads involved during seek process,
						// if the user triggered seek more than once, then
						// mCurrentSeekCmd is replaced with new instance and the
						// following assignment is never able to take effect.
						++mCurrentSeekCmd.mSeekWorkaroundAttempts;
						// Hopefully I'm able to get better result next round
						nextDelay = 0;
						return;
					}
					final long rqstTimeUs = mCurrentSeekCmd.getRequestedTimeUs();
					// The frame's time becomes the seek's adjusted time, which a later audio seek
					// step uses, and the system clock starts from it.
					mCurrentSeekCmd.setAdjustedTimeUs(mLastVideoOutputBufferInfo.presentationTimeUs);
					Log.d(TAG, "[onVideoEvent] seek video to " + rqstTimeUs + "us => "
							+ mLastVideoOutputBufferInfo.presentationTimeUs + "us");
					enoughSleep = true;
					mSystemTimeSource.seekTo(mLastVideoOutputBufferInfo.presentationTimeUs);
				} else {
					fillVideoOutputBuffer(2000);
				}
				// While the seek command is still set, syncAVSample renders the frame without
				// checking the clock; only then is the video half marked done.
				nextDelay = syncAVSample(mLastVideoOutputBufferInfo, mLastVideoOutputBufferIndex);
				if (enoughSleep) {
					postVideoSeekDone();
				}
			} catch (Throwable e) {
				Log.e(TAG, "onVideoEvent", e);
				// On any failure, the held frame is released and the video half of a seek is
				// marked done, so the seek does not wait on video forever.
				releaseVideoFrame(mLastVideoOutputBufferIndex);
				if (needSeekVideo()) {
					postVideoSeekDone();
				}
			} finally {
				postNextVideoEvent(nextDelay);
			}
		}
	}

	/**
	 * Called for FLUSH on the audio thread.
	 */
	final void flushAudio() {
		synchronized (mAudioLock) {
			if (mAudioDecoder != null)
				mAudioDecoder.flush();
		}
	}

	/**
	 * Runs on the audio thread every 10 ms while playing and starts the renderer if needed. During
	 * a seek, it moves the renderer to the seek time and waits up to 30000 us for decoded output
	 * before marking audio done, or marks audio done at once when audio is being skipped.
	 */
	final void onAudioEvent() {
		if (!mState.contains(StateSet.State.PLAYING)) {
			Log.w(TAG, "[onAudioEvent] not playing");
			return;
		}
		synchronized (mAudioLock) {
			try {
				if (mAudioIsRaw || mAudioDecoder != null) {
					startAudioPlayer();
					if (needSeekAudio()) {
						if (shouldSkipAudio()) {
							postAudioSeekDone();
							return;
						}
						if (mAudioRenderer != null)
							mAudioRenderer.seekTo(mCurrentSeekCmd.getTimeUs());
						// Wait for a decoded buffer at the new position
						if (fillAudioOutputBuffer(30000) < 0)
							return;
						// audio seek done
						Log.d(TAG, "[onAudioEvent] seek audio completed");
						if (mAudioRenderer != null)
							mAudioRenderer.finishSeeking();
						postAudioSeekDone();
					} else {
						// Outside a seek, output is polled without waiting.
						fillAudioOutputBuffer(0);
					}
				} else {
					Log.w(TAG, "[onAudioEvent] Audio not ready");
					return;
				}
			} catch (Throwable e) {
				Log.e(TAG, "onAudioEvent", e);
				// A failure also completes the audio half of a seek.
				if (needSeekAudio())
					postAudioSeekDone();
			} finally {
				postNextAudioEvent(AUDIO_EVENT_INTERVAL);
			}
		}
	}

	/**
	 * Forwards the status bits to the extractor under the main lock; pause() sends 1.
	 */
	final void onStatusChanged(int changedSections) {
		synchronized (mMainLock) {
			mExtractor.onStatusChanged(changedSections);
		}
	}

	/**
	 * Runs on the master thread for SELECT_TRACK, holding the main lock and then the audio lock,
	 * so no input is fed during the switch. Nothing happens for the current track or when there is
	 * no extractor.
	 */
	final void onSelectAudioTrack(int trackIndex, MediaFormat fmt) {
		Log.d(TAG, "onSelectAudioTrack " + trackIndex);
		synchronized (mMainLock) {
			synchronized (mAudioLock) {
				if (trackIndex == mAudioTrackIndex || mExtractor == null) {
					return;
				}
				// Read before initAudioStream, which unselects the current track and clears its index.
				final int oldIndex = mAudioTrackIndex;
				MediaFormat oldFmt = mExtractor.getTrackFormat(oldIndex);
				// With video present, audio samples are skipped until the next video sample is
				// fed.
				if (isVideoTopologyComplete())
					mState.add(StateSet.State.SKIP_AUDIO);
				try {
					initAudioStream(fmt);
					// initAudioStream unselected the old track, so the new one is selected only
					// after its stream has started.
					mExtractor.selectTrack(trackIndex);
					mAudioTrackIndex = trackIndex;
					notifyAudioTrackChanged();
					Log.d(TAG, "onSelectAudioTrack OK " + trackIndex);
					return;
				} catch (InsufficientLicenseException e) {
					// A licensing failure is reported with the component's ordinal in arg2. Other
					// failures are not reported here, and both kinds fall through to restoring the
					// old track.
					mHandler.sendMessage(mHandler.obtainMessage(100, //
							5204, e.getComponent().ordinal()));
				} catch (Throwable e) {
				}
				// try to switch back
				try {
					Log.e(TAG, "onSelectAudioTrack selecting back ...");
					initAudioStream(oldFmt);
					mExtractor.selectTrack(oldIndex);
					mAudioTrackIndex = oldIndex;
					Log.e(TAG, "onSelectAudioTrack selecting back OK");
				} catch (Throwable e) {
					// If the old track cannot be restored either, no audio track remains selected.
					mAudioTrackIndex = -1;
					mHandler.sendMessage(mHandler.obtainMessage(100, //
							5203, 0));
				}
			}
		}
	}

	/**
	 * Dequeues one video output with the given wait. A new frame replaces the held one, which is
	 * first released unshown; buffer-set and format changes refresh the arrays or report the new
	 * size. Returns the dequeue result, which is negative when no frame came.
	 */
	private int fillVideoOutputBuffer(int timeoutUs) {
		int outputIndex = mVideoDecoder.dequeueOutputBuffer(mVideoBufferInfo, timeoutUs);
		if (outputIndex >= 0) {
			releaseVideoFrame(mLastVideoOutputBufferIndex);

			mLastVideoOutputBufferIndex = outputIndex;
			mLastVideoOutputBufferInfo.set(mVideoBufferInfo.offset, mVideoBufferInfo.size,
					mVideoBufferInfo.presentationTimeUs, mVideoBufferInfo.flags);
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
			initVideoBuffers();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.d(TAG, "fillVideoOutputBuffer INFO_OUTPUT_FORMAT_CHANGED");
			mVideoOutputFormat = mVideoDecoder.getOutputFormat();
			mVideoPresenter.onFormatChanged(mVideoOutputFormat);
			notifyVideoSizeChanged(mVideoOutputFormat);
		}
		// An output flagged END_OF_STREAM marks video done for the session.
		if (outputIndex >= 0 && (mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			checkAndNotifyStreamDoneEvent(StateSet.State.VIDEO_AT_EOS);
		return outputIndex;
	}

	private void renderAudioFrame(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
		// Empty buffers, such as a bare end-of-stream buffer, are not rendered, and nothing plays
		// while no renderer exists.
		if (bufferInfo.size > 0 && mAudioRenderer != null) {
			mLastAudioTime = bufferInfo.presentationTimeUs;
			mAudioRenderer.render(bufferInfo, outputBuffer);
		}
	}

	/**
	 * If no renderer exists, one is created on the first decoded buffer; a failure there is
	 * ignored and that buffer is not played. Every output buffer is returned to the decoder right
	 * after rendering.
	 */
	private int fillAudioOutputBufferFromDecoder(int timeoutUs) {
		final int outputIndex = mAudioDecoder.dequeueOutputBuffer(mAudioBufferInfo, timeoutUs);
		if (outputIndex >= 0) {
			ByteBuffer outputBuffer = mAudioOutputBuffers[outputIndex];
			if (mAudioRenderer == null) {
				try {
					initAudioOutput(mAudioDecoder.getOutputFormat());
				} catch (Throwable e) {
					/* ignore audio output failure */ }
			}
			renderAudioFrame(outputBuffer, mAudioBufferInfo);
			mAudioDecoder.releaseOutputBuffer(outputIndex, false);
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_BUFFERS_CHANGED");
			initAudioBuffers();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.d(TAG, "[fillAudioOutputBuffer] INFO_OUTPUT_FORMAT_CHANGED");
			try {
				initAudioOutput(mAudioDecoder.getOutputFormat());
			} catch (RuntimeException e) {
				// If the output cannot be set up for the new format, the whole audio stream is
				// torn down before the error propagates.
				uninitAudioStream();
				throw e;
			}

		}
		return outputIndex;
	}

	// Feeds raw audio samples from the extractor straight to the renderer
	private boolean fillAudioOutputBufferFromExtractor() {
		boolean advance = false;
		int sampleSize = 0;
		mAudioBufferInfo.flags = 0;
		mAudioBufferInfo.offset = 0;
		mAudioBufferInfo.size = sampleSize = mExtractor.readSampleData(mAudioRawBuffer, 0);
		if (sampleSize < 0) {
			mAudioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
		} else {
			mAudioBufferInfo.presentationTimeUs = mExtractor.getSampleTime();
			renderAudioFrame(mAudioRawBuffer, mAudioBufferInfo);
			advance = mExtractor.advance();
		}
		return advance;
	}

	private int fillAudioOutputBuffer(int timeoutUs) {
		// Clearing the seek target lets the reported position follow playback again.
		mCurrentPosition = -1;
		// Raw PCM is rendered by the master thread, so this returns 0 at once as if output were
		// ready, which also lets a raw-audio seek finish immediately.
		if (mAudioIsRaw)
			return 0;
		final int outputIndex = fillAudioOutputBufferFromDecoder(timeoutUs);
		if (outputIndex >= 0 && (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			checkAndNotifyStreamDoneEvent(StateSet.State.AUDIO_AT_EOS);
		return outputIndex;
	}

	/**
	 * The audio renderer is the clock while it runs and audio has not ended; otherwise the system
	 * time source is used, which syncAVSample keeps aligned to the audio position.
	 */
	private TimeSource getTimeSource() {
		if (mAudioRenderer != null && !mState.contains(StateSet.State.AUDIO_AT_EOS)
				&& mState.contains(StateSet.State.AUDIO_RUNNING))
			return mAudioRenderer;
		return mSystemTimeSource;
	}

	/**
	 * Handles the held frame and returns the delay until the next video event. Outside a seek, lag
	 * = clock - pts: clock 1,200,000 us and pts 1,000,000 us give 200,000 us, over the 160,000
	 * limit, so the frame is dropped (unless the previous frame was a drop) and 0 is returned. A
	 * lag below -10,000 us, such as -20,000, keeps the frame held and returns 4 ms. Every other
	 * frame, and every frame during a seek, is rendered.
	 */
	private long syncAVSample(MediaCodec.BufferInfo bufferInfo, int outputBufferIndex) {
		long nextDelay = 0;
		if (bufferInfo != null && outputBufferIndex != -1) {
			long pts = bufferInfo.presentationTimeUs;
			// The first frame after start or a seek sets the system clock to its time and cannot
			// be dropped, since the drop counter is zeroed.
			if (mState.contains(StateSet.State.FIRST_FRAME)) {
				mState.remove(StateSet.State.FIRST_FRAME);
				mSystemTimeSource.seekTo(bufferInfo.presentationTimeUs);
				// try rendering first frame
				mSinceLastDropped = 0;
			}
			final TimeSource clock = getTimeSource();
			// When seeking, frames are rendered as soon as possible.
			if (mCurrentSeekCmd == null) {
				final long mediaTimeUs = clock.getCurrentPosition();
				long timeLagUs = mediaTimeUs - bufferInfo.presentationTimeUs;
				if (clock != mSystemTimeSource) {
					// Keeps the system clock at the audio position, so it continues from there
					// when audio ends.
					mSystemTimeSource.seekTo(mediaTimeUs);
				}
				if (timeLagUs > 160000 && mSinceLastDropped > 0) {
					releaseVideoFrame(outputBufferIndex);
					mSinceLastDropped = 0;
					return nextDelay;
				}
				if (timeLagUs < -10000) {
					return 4; // render too early, need run again immediately
				}
			}
			mSinceLastDropped++;
			renderVideoFrame(outputBufferIndex, pts);
			nextDelay = VIDEO_EVENT_INTERVAL;
		}else {
			nextDelay = VIDEO_EVENT_INTERVAL;
		}
		return nextDelay;
	}

	private void postVideoSeekDone() {
		Log.v(TAG, "postVideoSeekDone");
		// The command returns true only when audio is done as well; SEEK_DONE then goes to the
		// front of the master queue.
		if (mCurrentSeekCmd.markVideoDone())
			postUrgentMessage(StreamingMasterHandler.SEEK_DONE);
	}

	private void postAudioSeekDone() { // This method is controlled by mAudioLock
		Log.v(TAG, "postAudioSeekDone");
		if (mCurrentSeekCmd.markAudioDone())
			postUrgentMessage(StreamingMasterHandler.SEEK_DONE);
	}

	/**
	 * Sets FIRST_FRAME, so the next video frame resets the clock, and sends 4 to mHandler, at most
	 * once per onSeekTo.
	 */
	private void notifySeekComplete() {
		synchronized (this) {
			if (mSeekNotificationSent)
				return;
			mSeekNotificationSent = true;
		}
		mState.add(StateSet.State.FIRST_FRAME);
		mHandler.sendEmptyMessage(4);
	}

	private void postUrgentMessage(Message msg) {
		// The flag is set after posting; the input loop checks it between samples and yields.
		mMasterHandler.sendMessageAtFrontOfQueue(msg);
		mHasUrgentEvent = true;
	}

	private void postUrgentMessage(int what) {
		postUrgentMessage(mMasterHandler.obtainMessage(what));
	}

	/**
	 * Runs for SEEK_DONE. Once both halves are done, the command is cleared, a seek preview pauses
	 * again, and completion is reported.
	 */
	final void finishSeekIfNecessary() {
		if (mCurrentSeekCmd != null && mCurrentSeekCmd.isDone()) {
			mCurrentSeekCmd = null;
			if (mState.contains(StateSet.State.SEEK_PREVIEW))
				pause();
			notifySeekComplete();
		}
	}

	/**
	 * Forces both halves done; used when playback reaches the end during a seek.
	 */
	private void finishSeek() {
		if (mCurrentSeekCmd != null) {
			mCurrentSeekCmd.markAudioDone();
			mCurrentSeekCmd.markVideoDone();
			finishSeekIfNecessary();
		}
	}

	@Override
	public synchronized void start() {
		// Requires PREPARED. From the end, playback restarts at 0. PLAYING is set before
		// START_VIDEO and START_AUDIO are posted, because the event posts they trigger are dropped
		// without it.
		ensurePrepared();
		Log.d(TAG, "start in");
		mState.add(StateSet.State.FIRST_FRAME);
		mState.add(StateSet.State.PLAYING);
		updateSurfaceScreenOn();
		if (mState.contains(StateSet.State.AT_EOS)) {
			seekToUs(0);
		}
		mMasterHandler.sendEmptyMessage(StreamingMasterHandler.PROCESS_INPUT);
		if (isVideoTopologyComplete())
			mMasterHandler.sendEmptyMessage(StreamingMasterHandler.START_VIDEO);
		if (isAudioTopologyComplete())
			mMasterHandler.sendEmptyMessage(StreamingMasterHandler.START_AUDIO);
		Log.d(TAG, "start out");
	}

	/**
	 * A paused seek plays with SEEK_PREVIEW and audio skipped until finishSeekIfNecessary pauses
	 * again; audio-only sessions seek without a preview.
	 */
	private synchronized void startSeekPreview() {
		if (isVideoTopologyComplete()) {
			mState.add(StateSet.State.SEEK_PREVIEW);
			start();
		}
	}

	/**
	 * Queued playback events on all three threads are cleared before the renderer pauses; pending
	 * seek messages are kept. Afterwards,
	 * CHANGE_STATUS with arg1 1 reaches the extractor through the master thread.
	 */
	@Override
	public void pause() {
		Log.d(TAG, "pause in");
		// PLAYING and the events are cleared before this session's lock is taken: a thread that
		// pauses at the end of the stream holds its stream lock while it waits for this lock.
		final boolean playing;
		synchronized (mState) {
			playing = mState.contains(StateSet.State.PLAYING);
			mState.remove(StateSet.State.PLAYING);
		}
		if (playing)
			clearAVEvents(); // So mMasterHandler won't trigger audio and video events anymore
		synchronized (this) {
			if (playing) {
				if (mAudioRenderer != null) {
					mAudioRenderer.pause();
					mState.remove(StateSet.State.AUDIO_RUNNING);
				}
				mState.remove(StateSet.State.PLAYING);
				mState.remove(StateSet.State.SEEK_PREVIEW);
				updateSurfaceScreenOn();
				mMasterHandler.sendMessage(mMasterHandler.obtainMessage(StreamingMasterHandler.CHANGE_STATUS, //
						1, 0));
				Log.d(TAG, "pause out");
			}
		}
	}

	@Override
	public synchronized void stop() {
		// Clears every state flag first, which stops the event loops; then quits the three threads
		// and tears down both streams. A new prepareAsync rebuilds the threads.
		mState.clear();
		updateSurfaceScreenOn();
		mDuration = 0;
		releaseTimers();
		uninitVideoStream();
		uninitAudioStream();
		mExtractor = null;
		mTrackInfo = EMPTY_TRACK_INFO;
		mVideoPresenter.clear();
	}

	@Override
	public synchronized void release() {
		// Stops the session, releases the presenter, detaches the surface callback and drops
		// mHandler's queued messages.
		Log.d(TAG, "release in");
		stop();
		mVideoPresenter.release();
		setSurfaceHolder(null);
		mHandler.removeCallbacksAndMessages(null);
		mVideoView = null;
		Log.d(TAG, "release out");
	}

	/**
	 * Each queue is cleared while holding the lock its event method runs under; on the master
	 * queue only the input and start events are removed. A video or audio
	 * event already in progress therefore finishes and re-posts itself from its finally block, and
	 * that re-post is then removed as well.
	 */
	private void clearAVEvents() {
		synchronized (mMainLock) {
			if (mMasterHandler != null) {
				mMasterHandler.removeMessages(StreamingMasterHandler.PROCESS_INPUT);
				mMasterHandler.removeMessages(StreamingMasterHandler.START_VIDEO);
				mMasterHandler.removeMessages(StreamingMasterHandler.START_AUDIO);
			}
		}
		synchronized (mVideoLock) {
			if (mVideoHandler != null)
				mVideoHandler.removeCallbacksAndMessages(null);
		}
		synchronized (mAudioLock) {
			if (mAudioHandler != null)
				mAudioHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Quits each looper under the lock its event method holds, then nulls the handler.
	 */
	private void releaseTimers() {
		synchronized (mMainLock) {
			if (mMasterHandler != null) {
				mMasterHandler.getLooper().quit();
				mMasterHandler = null;
			}
		}
		synchronized (mVideoLock) {
			if (mVideoHandler != null) {
				mVideoHandler.getLooper().quit();
				mVideoHandler = null;
			}
		}
		synchronized (mAudioLock) {
			if (mAudioHandler != null) {
				mAudioHandler.getLooper().quit();
				mAudioHandler = null;
			}
		}
	}

	private void startAudioPlayer() {
		// AUDIO_RUNNING keeps the renderer from being started twice; pause() and uninitAudioStream
		// clear it.
		if (mAudioRenderer != null && !mState.contains(StateSet.State.AUDIO_RUNNING)) {
			mAudioRenderer.start();
			mState.add(StateSet.State.AUDIO_RUNNING);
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

	@Override
	public final void seekTo(int timeInMillis) {
		// Takes milliseconds and throws unless the session is prepared.
		Log.v(TAG, "seekTo " + timeInMillis);
		ensurePrepared();
		onSeekTo(timeInMillis);
	}

	// Should allow customized subclass to override onSeekTo
	protected synchronized void onSeekTo(int timeInMillis) {
		// Re-arms the seek-complete callback. For example, 1500 ms becomes 1,500,000 us.
		mSeekNotificationSent = false;
		seekToUs(timeInMillis * 1000L);
	}

	private synchronized void seekToUs(long timeInUs) {
		// EOS flags are cleared first so that start(), reached through startSeekPreview, does not
		// itself seek to 0.
		mState.remove(StateSet.State.AT_EOS);
		mState.remove(StateSet.State.AUDIO_AT_EOS);
		mState.remove(StateSet.State.VIDEO_AT_EOS);
		if (!mState.contains(StateSet.State.PLAYING))
			startSeekPreview();
		StreamingSeekCommand seekCmd = new StreamingSeekCommand(timeInUs);
		// Absent streams are marked done up front, so the command completes with the present
		// streams only.
		if (!isVideoTopologyComplete()) { // Video disabled or track not selected
			seekCmd.markVideoDone();
		}
		if (!isAudioTopologyComplete()) { // Audio disabled or track not selected
			seekCmd.markAudioDone();
		}
		// Earlier SEEK and PROCESS_INPUT messages are removed so only the newest seek runs.
		mMasterHandler.removeMessages(StreamingMasterHandler.SEEK);
		mMasterHandler.removeMessages(StreamingMasterHandler.PROCESS_INPUT);
		mMasterHandler.sendMessage(mMasterHandler.obtainMessage(StreamingMasterHandler.SEEK, seekCmd));
		// The target is reported as the position until output arrives.
		mCurrentPosition = timeInUs;
	}

	/**
	 * Seek target in microseconds, reported as the position until audio or video output arrives;
	 * -1 means the position comes from playback.
	 */
	private volatile long mCurrentPosition = -1;

	/**
	 * Prefers the pending seek target, then the presenter when video exists (negative values read
	 * as 0), then the audio renderer, and otherwise 0.
	 */
	private long getCurrentPositionUs() {
		final long mediaTimeUs;
		if (mCurrentPosition >= 0) {
			mediaTimeUs = mCurrentPosition;
		} else if (isVideoTopologyComplete()) {
			mediaTimeUs = Math.max(mVideoPresenter.getCurrentPosition(), 0L);
		} else if (mAudioRenderer != null) {
			mediaTimeUs = mAudioRenderer.getCurrentPosition();
		} else {
			mediaTimeUs = 0;
		}
		return mediaTimeUs;
	}

	@Override
	public int getCurrentPosition() {
		// Truncates microseconds to milliseconds: 2,345,678 us reads as 2345.
		return (int) (getCurrentPositionUs() / 1000);
	}

	/**
	 * KEY_DURATION is in microseconds, and the stored value only grows, so the longest track wins.
	 * For example, 90,500,000 us gives 90500 ms, replacing a stored 90000.
	 */
	private void updateMediaDuration(MediaFormat format) {
		if (format.containsKey(MediaFormat.KEY_DURATION)) {
			int duration = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
			if (duration > mDuration) {
				mDuration = duration;
			}
		}
	}

	@Override
	public int getDuration() {
		return mDuration;
	}

	/**
	 * One format per extractor track, selected or not; empty when no extractor exists.
	 */
	protected List getTrackFormat() {
		List<MediaFormat> formats = new ArrayList<>();
		if (mExtractor != null) {
			for (int i = 0; i < mExtractor.getTrackCount(); ++i) {
				formats.add(mExtractor.getTrackFormat(i));
			}
		}
		return formats;
	}

	/**
	 * Builds a parcel in TrackInfo's layout: the track count, then for each track a field count of
	 * 2, the track type, the MIME type (API 28+), a language ("und" when none) and for audio a
	 * haptic flag (API 29+). The platform CREATOR is read by
	 * reflection, and any failure returns the empty array. The parcel is recycled after the array
	 * is built.
	 */
	private MediaPlayer.TrackInfo[] createTrackInfo() {
		final Parcel request = Parcel.obtain();
		try {
			request.setDataPosition(0);
			final List<MediaFormat> formats = getTrackFormat();
			request.writeInt(formats.size()); // total track number
			for (MediaFormat format : formats) {
				request.writeInt(2); // 2 fields
				if (CLMediaFormat.isAudio(format)) {
					request.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
				} else if (CLMediaFormat.isVideo(format)) {
					request.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
				} else {
					request.writeInt(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);
				}
				// API 28+ parcels the MIME type before the language.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
					request.writeString(format.getString(MediaFormat.KEY_MIME));
				if (format.containsKey(MediaFormat.KEY_LANGUAGE)) {
					request.writeString(format.getString(MediaFormat.KEY_LANGUAGE));
				} else {
					request.writeString("und");
				}
				// API 29+ audio tracks end with a has-haptic-channels flag.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && CLMediaFormat.isAudio(format))
					request.writeInt(0);
			}
			try {
				final Field creatorField = MediaPlayer.TrackInfo.class.getDeclaredField("CREATOR");
				creatorField.setAccessible(true);
				Parcelable.Creator<MediaPlayer.TrackInfo> creator = (Parcelable.Creator<MediaPlayer.TrackInfo>) creatorField
						.get(null);
				// Rewinds so the creator reads from the track count onward.
				request.setDataPosition(0);
				return request.createTypedArray(creator);
			} catch (Throwable e) {
				Log.e(TAG, "Reflection access error", e);
			}
		} finally {
			request.recycle();
		}
		return EMPTY_TRACK_INFO;
	}

	@Override
	public MediaPlayer.TrackInfo[] getTrackInfo() {
		return mTrackInfo;
	}

	@Override
	public final synchronized void selectTrack(int index) {
		ensurePrepared();
		onSelectTrack(index);
	}

	/**
	 * Only audio tracks can be selected: an index at or past the track count throws, and a
	 * non-audio track is logged and ignored. The switch runs on the master thread as an urgent
	 * message, so the input loop yields to it.
	 */
	protected void onSelectTrack(int index) {
		Log.d(TAG, "selectTrack " + index);
		if (mExtractor == null)
			return;
		if (index >= mExtractor.getTrackCount()) {
			throw new IndexOutOfBoundsException("No such track!");
		}
		MediaFormat format = mExtractor.getTrackFormat(index);
		if (!CLMediaFormat.isAudio(format)) {
			Log.w(TAG, "selectTrack: " + "Track #" + index + " is not an audio track!");
			return;
		}
		postUrgentMessage(mMasterHandler.obtainMessage(StreamingMasterHandler.SELECT_TRACK, index, 0, format));
	}

	@Override
	public final void deselectTrack(int index) {
		ensurePrepared();
		onDeselectTrack(index);
	}

	// should allow customized subclass to override onDeselectTrack
	protected void onDeselectTrack(int index) {
		Log.w(TAG,
				"deselectTrack() is not supported by this backend. Use selectTrack() will deselect current selected track automatically.");
		return;
	}

	@Override
	public void setDataSource(DataSource dataSource) {
		// Read by onInit, so it must be set before prepareAsync.
		mDataSource = dataSource;
	}

	@Override
	public void setAudioStreamType(int streamType) {
		mAudioStreamType = streamType;
	}

	@Override
	public void setVideoView(CLVideoView videoView) {
		mVideoView = videoView;
		mVideoPresenter.setVideoView(videoView);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean isScreenOn) {
		// Acts only when the value changes; the view is updated on its own thread.
		if (mScreenOnWhilePlaying != isScreenOn) {
			if (isScreenOn && mVideoView == null) {
				Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a VideoView");
			}
			mScreenOnWhilePlaying = isScreenOn;
			updateSurfaceScreenOn();
		}
	}

	/**
	 * Reads the flag and PLAYING when it runs, so screen-on follows the latest state whatever
	 * order the posts arrive in.
	 */
	private final Runnable mUpdateSurfaceScreenOnTask = new Runnable() {
		@Override
		public void run() {
			mVideoView.setKeepScreenOn(mScreenOnWhilePlaying && mState.contains(StateSet.State.PLAYING));
		}
	};

	private void updateSurfaceScreenOn() {
		if (mVideoView != null) {
			mVideoView.post(mUpdateSurfaceScreenOnTask);
		}
	}

	private final StreamingSurfaceCallback mSurfaceCallback = new StreamingSurfaceCallback(this);

	@Override
	@Deprecated
	public synchronized void setSurface(Surface surface) {
		Log.w(TAG, "setSurface() is called! "
				+ "You must call it again whenever the surface is destroyed and/or created. "
				+ "Otherwise the video will stop!");
		// The presenter gets the surface, and the video decoder is rebuilt on it right away.
		mVideoPresenter.setSurface(surface);
		restartVideoDecoder(surface);
	}

	@Override
	public synchronized void setDisplay(SurfaceHolder holder) {
		mVideoPresenter.setSurfaceHolder(holder);
		setSurfaceHolder(holder);
	}

	private void setSurfaceHolder(SurfaceHolder holder) {
		// Does nothing for the same holder. Otherwise the callback moves to the new holder, and
		// the video decoder is restarted on its surface or torn down when the holder is null.
		if (mSurfaceHolder != holder) {
			// Remove callback to old surface holder
			if (mSurfaceHolder != null)
				mSurfaceHolder.removeCallback(mSurfaceCallback);
			mSurfaceHolder = holder;
			if (mSurfaceHolder != null) {
				// Update surfacecallback
				mSurfaceHolder.addCallback(mSurfaceCallback);
				restartVideoDecoder(mSurfaceHolder.getSurface());
			} else {
				restartVideoDecoder(null);
			}
		}
	}

	@Override
	public void setVideoScalingMode(int mode) {
		Log.w(TAG, "setVideoScalingMode() is called, this feature may not play well with CLVideoView.");
		// Applied to the next video decoder configured with a surface.
		mVideoScalingMode = mode;
	}

	private void ensurePrepared() {
		if (!mState.contains(StateSet.State.PREPARED)) {
			throw new IllegalStateException("MediaSession has not been prepared yet!");
		}
	}

	public CLTimedTextRenderer getTimedTextRenderer() {
		return mVideoPresenter.getTimedTextRenderer();
	}

	@Override
	public void setPlaybackRate(int rate) {
		// Rate control needs the audio renderer, so this throws for sessions without one,
		// including compressed audio before its first output.
		if (mAudioRenderer == null) {
			throw new IllegalStateException();
		}
		mAudioRenderer.setRate(rate);
	}

	@Override
	public int getPlaybackRate() {
		if (mAudioRenderer == null) {
			throw new IllegalStateException();
		}
		return mAudioRenderer.getRate();
	}

	@Override
	public int[] getRateChangeCapability() {
		if (mAudioRenderer == null) {
			throw new IllegalStateException();
		}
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
		if (mVideoPresenter == null)
			throw new RuntimeException(new IllegalStateException("VideoPresenter not available"));
		return mVideoPresenter.captureFrame();
	}
}
