package com.torletro.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.torletro.ads.MediaUriUtil;
import com.torletro.cache.CloudCacheManager;
import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.layout.VideoPlayerController;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLTimedTextDriver;
import com.torletro.media.Config;
import com.torletro.media.InsufficientLicenseException;
import com.torletro.media.video.CLVideoView;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.spark.bridge.RelayErrorListener;
import com.torletro.spark.bridge.RelayServer;
import com.torletro.spark.download.DownloadManager;
import com.torletro.wonton.DeviceProfile;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each new engine registers this object as every one of its listeners in initMediaPlayer, and
 * openVideoSync registers it with the relay server. Most engine callbacks compare the reporting
 * wrapper with playbackEngine, so a released engine cannot change the current state.
 */
public final class VideoPlayer
implements
CLMediaPlayerWrapper.OnBufferingUpdateListener, CLMediaPlayerWrapper.OnCompletionListener, CLMediaPlayerWrapper.OnErrorListener, CLMediaPlayerWrapper.OnInfoListener, CLMediaPlayerWrapper.OnPreparedListener, CLMediaPlayerWrapper.OnSeekCompleteListener, CLMediaPlayerWrapper.OnVideoSizeChangedListener,
RelayErrorListener
{
	private final String     logTag           = "VideoPlayer";

	/**
	 * Created on the constructing thread, so the Runnables posted by the relay error callback run
	 * on that thread's looper.
	 */
	Handler                     handler               = new Handler(); /// the handler appointed for the thread
	                                                                    /// in which started this object

	VideoPlayerController       controller            = null;
	CLVideoView                view                  = null;
	CLMediaPlayerWrapper       playbackEngine        = null;
	private AudioManager       audioManager          = null;
	private PhoneStateListener phoneStateListener    = null;
	private TelephonyManager   telephonyManager      = null;
	PlayerCallback             playbackListener      = null;
	/**
	 * Fixed at construction; it decides whether a relay thread exists and which engine mode
	 * openUri builds first.
	 */
	final int                  engineMode;

	/**
	 * Stays null unless engineMode is the Android media player mode; when it is set, opening and
	 * destroy go through it instead of running directly.
	 */
	VideoCommandThread          tcpRelay             = null;

	/**
	 * Stays -1 until onVideoSizeChanged reports a positive width and height.
	 */
	private int                videoWidth            = -1;
	private int                videoHeight           = -1;

	String                     videoPath             = null;   /// source address (URI) of the media to play
	String                     filePath              = null;   /// path or URL of the media that is actually opened
	String                     fileDirectory         = null;   /// directory searched for external subtitle files

	/// mutable state of the media player
	PlayerState                state                 = PlayerState.IDLE; /// the current state of the media player
	/**
	 * Set only in onPrepared and cleared by initMediaPlayer and onError; playVideo and
	 * getCurrentPosition do nothing useful while it is false.
	 */
	boolean                    prepared              = false;            /// flag indicating if the media player is ready to play
	/**
	 * Once set, it blocks seekTo, playVideo, pauseVideo, stopVideo's engine stop and isPlaying
	 * until initMediaPlayer resets it for a new engine.
	 */
	boolean                    hasError              = false;            /// flag indicating that we've had a/the error
	boolean                    buffering             = false;            /// flag indicating if the player is currently buffering
	                                                                     /// or waiting for data to arrive
	boolean                    keepPosition          = false;            /// keeps the current position when stopping the playback
	/**
	 * Set by seekTo and cleared when a seek finishes or a repeat is scheduled; the checker thread
	 * keeps looping only while it is true.
	 */
	boolean                    seeking               = false;
	boolean                    suspended             = false;
	private boolean            released              = false;

	/**
	 * -1 means no seek is pending. openVideoSync stores the resume offset here, so a negative
	 * seekMSec leaves it negative.
	 */
	int                        seekPosition          = -1;       /// position (msec) to where the next seekTo command should go
	long                       lastPosition          = 0;
	int                        currentPosition       = 0;        /// the current position (msec)
	int                        duration              = 0;        /// the duration of the currently opened video (msec)
	int                        bufferPercent         = 0;
	String                     playbackStatus        = "UNKNOWN";
	TextViewPair               callback              = null;

	/// debugging state
	boolean                    debugEnabled          = false;
	Object                     logLock               = new Object();
	ArrayList                  debugLog              = new ArrayList();
	private long               debugStartTime        = 0;

	/// networking state
	String                     userAgent             = "";
	private Thread             seekCheckThread       = null; /// the thread which checks whether a pending seek has completed and repeats stalled seeks
	private PositionPollerThread positionThread      = null;
	/**
	 * Each cloud open stores a fresh token object here, and the callbacks compare by reference, so
	 * only callbacks from the latest open go on.
	 */
	AtomicReference            currentToken          = new AtomicReference(); /// the token that uniquely identifies the current cloud open request
	/**
	 * Holds the cloud item path being downloaded, so a new open or stopVideo can cancel it through
	 * DownloadManager.
	 */
	AtomicReference            activeDownloadTask    = new AtomicReference(); /// the current download task (may change when the token changes)


	private Object             stateLock = new Object(); /// lock used to sync state changes

	Uri                        videoUri      = null;
	/**
	 * Allows only one forced repeat per drift: checkSeek sets it before it repeats a seek and
	 * clears it once the position reaches the target.
	 */
	boolean                    seekAgain     = false; /// used by the seek checker thread to indicate that
	                                                  /// the current seek is being repeated
	int                        timeEpsilon   = 100;   /// millisec of slop in the seek check
	/**
	 * Example: with seekPosition at 60000, a reported position of 64000 is 4000 away, which is
	 * more than 3000, so checkSeek repeats the seek.
	 */
	int                        maxSeekDelta  = 3000;  /// acceptable deviation from the monitored seek position

	/**
	 * Appends only while debug logging is enabled. Each entry is stamped with the milliseconds
	 * since enableDebugLogging, so 1500 ms later an entry reads "1500 - text".
	 */
	private void logDebug(String text)
	{
		if(debugEnabled)
		{
			synchronized(logLock)
			{
				// Caps the log at 10000 entries by dropping the oldest one before adding, so a
				// long session keeps memory bounded.
				if(debugLog.size() >= 10000)
				{
					debugLog.remove(0);
				}
				String fmsg = (System.currentTimeMillis() - debugStartTime) + " - " + text;
				debugLog.add(fmsg);
				Log.d(logTag, "[DEBUG] "+fmsg);
			}
		}
	}

	static void logDebug(VideoPlayer player, String text)
	{
		player.logDebug(text);
	}

	/// publishes a polled position to the listener
	static void updatePosition(VideoPlayer player, int position)
	{
		if (player.playbackListener != null)
			player.playbackListener.onPositionChanged(position);
	}

	/// some devices send no buffering end: a moving position ends the buffering state
	static void applyDeviceWorkaround(VideoPlayer player)
	{
		player.setBuffering(false);
	}

	static void reportStall(VideoPlayer player)
	{
		Log.w(player.logTag, "playback stalled at " + player.currentPosition);
		player.logDebug("playback stalled at " + player.currentPosition);
	}

	/**
	 * The DebugUpdateThread it starts gets this player; the start time it records is the zero
	 * point for every log stamp.
	 */
	public final void enableDebugLogging(TextViewPair debugText)
	{
		debugEnabled = true;
		callback = debugText;
		if(debugEnabled)
		{
			debugStartTime = System.currentTimeMillis();
			(new DebugUpdateThread(this)).start();
		}
	}

	public final void setUserAgent(String useragent)
	{
		userAgent = useragent;
	}

	/**
	 * The compare and swap run under stateLock, but the listener is called outside the lock, so a
	 * listener that calls getState cannot deadlock on it. Setting the same state again notifies no
	 * one.
	 */
	private PlayerState setState(PlayerState newState)
	{
		boolean update;
		synchronized(stateLock)
		{
			update = (newState != state);
			state = newState;
		}
		if (this.playbackListener != null && update)
		{
			playbackListener.onStateChanged(state);
		}
		logDebug("setCurState: " + newState);
		return state;
	}

	public final PlayerState getState()
	{
		PlayerState state;
		synchronized(stateLock)
		{
			state = this.state;
		}
		return state;
	}

	/*---------------------------------------------------------------
	 * Constructor/destructor and initialization code
	 */

    public VideoPlayer(VideoPlayerController controller,
    		int mEngineMode)
    {
    	this.controller = controller;
    	this.engineMode = mEngineMode;
    	// The relay thread is created and started only for the Android media player engine mode;
    	// other modes open and release on the calling thread.
    	if(this.engineMode == CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER)
    	{
    		tcpRelay = new VideoCommandThread (this);
    		tcpRelay.start();
    	}
        // Listens for call state changes until destroy switches the listener to LISTEN_NONE.
        phoneStateListener = new CallStateListener(this);
        telephonyManager = (TelephonyManager)controller.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
        audioManager = (AudioManager) this.controller.getSystemService(Context.AUDIO_SERVICE);
    }

	public final void setVideoView(CLVideoView view)
	{
		this.view = view;
	}

	/*---------------------------------------------------------------
	 * Input method
	 * */

	/**
	 * The start of a new playback media stream from (a) some URL
	 * @param videoPath
	 * @param filePath
	 * @param seekMSec if seekMSec>=0 then resume playback at seekMSec
	 */
	public final void openVideo(final String videoPath, final String filePath, final int seekMSec)
	{
		// Always hops to the UI thread first. Any Throwable from opening is logged and swallowed,
		// so callers see failures only through the listener.
		controller.runOnUiThread(new Runnable() {
			@Override
			public final void run()
			{
				logDebug("openVideo: videoPath:["+videoPath+"] filePath:[" + "] seekMSec:["+seekMSec+"]");
				try
				{
					// Without a relay the open runs right here on the UI thread; with one, the
					// relay's own openVideo gets the same arguments.
					if(tcpRelay == null)
					{
						openVideoSync(videoPath, filePath, seekMSec);
					}
					else
					{
						tcpRelay.openVideo(videoPath, filePath, seekMSec);
					}
				}
				catch (Throwable e)
				{
					Log.e(logTag, "openVideo error ", e);
				}
			}
		});
	}

	/**
	 * Holds the object monitor for the whole setup, so it does not interleave with the other
	 * synchronized methods such as seekTo or releaseMediaPlayer.
	 */
	final void openVideoSync(final String videoPath, final String filePath, final int seekMSec)
	{
		synchronized(this)
		{
			synchronized(this)
			{
				// After destroy, any later open is ignored, so a destroyed player never builds a
				// new engine.
				if(getState() == PlayerState.DESTROY)
				{
					Log.e(logTag, "openVideo: getCurState() == STATE.DESTROY");
					return;
				}

				if(videoPath == null)
				{
					Log.e(logTag, "openVideo: no videoPath");
					return;
				}

				// Re-registers this player as the relay error listener on each open, so relay
				// failures reach onError(Exception).
				RelayServer.getInstance().setListener(this);

				logDebug("openVideo");

				buffering = false;
				seeking = false;
				// A seekMSec of 0 or more keeps the stored position through releasePlayback and
				// makes getCurrentPosition report it until the first seek completes.
				keepPosition = seekMSec >= 0;
				seekPosition = seekMSec;
				this.videoPath = videoPath;
				this.filePath = filePath;
				// Keeps everything up to and including the last slash, for example
				// "/sdcard/v/a.mp4" gives "/sdcard/v/". A path with no slash gives an empty
				// string. A null filePath fails here.
				fileDirectory = filePath.substring(0, filePath.lastIndexOf('/')+1);
				// Releases the old engine and seek checker before any new source is opened.
				releasePlayback();

				// Cloud paths need metadata and a cached download before any engine is built;
				// every other path is opened at once.
				if(filePath.startsWith("http-cld://")) /// on demand stream for cloud storage
				{
					// The token is built from the current time, and only its object identity
					// matters for the checks in the callbacks below.
					final String token = MediaUriUtil.createToken(new String[] { String.valueOf(System.currentTimeMillis()) });

					currentToken.set(token);

					final CloudManager      cm = CloudManager.getInstance(controller);
					cm.getMetadata(filePath.substring(11), new AsyncCallback()
					{
						String      t    = token;

						@Override
						public void onFailure(Object param)
						{
							cm.release();
							// The manager is released before the token check, so superseded
							// callbacks still free it but report nothing.
							if(t != currentToken.get())
							{
								return;
							}
							VideoPlayer.this.onError(playbackEngine, 1, 0);
						}

						@Override
						public void onSuccess(Object param)
						{
							FileItem item = (FileItem) param;
							cm.release();
							if(t != currentToken.get())
							{
								return;
							}
							/// cancel the previous download task
							if (activeDownloadTask.get() != null)
							{
								// Only one cloud download runs per player: a pending one is
								// cancelled before the new item path is recorded.
								DownloadManager mgr = DownloadManager.getInstance();
								mgr.cancelDownload((String) activeDownloadTask.get());
								mgr.release();
								activeDownloadTask.set(null);
							}
							/// remember the new download task
							activeDownloadTask.set(item.getPath());
							/// now we start the actual download
							final CloudCacheManager mgr = CloudCacheManager.get(controller);
							mgr.getCloudVideoCacheFile(item, new DownloadListener()
							{
								@Override
								public void onFailure(Object param)
								{
									// The task slot is cleared only after the token check so a
									// stale download does not clear the path of the current
									// download.
									mgr.release();
									if(t != currentToken.get())
									{
										return;
									}
									activeDownloadTask.set(null);
									VideoPlayer.this.onError(playbackEngine, 1, 0);
								}

								@Override
								public void onSuccess(Object param)
								{
									File file = (File) param;
									mgr.release();
									if(t != currentToken.get())
									{
										return;
									}
									activeDownloadTask.set(null);
									// The cached file replaces the cloud path, and the subtitle
									// directory is recomputed from it before opening.
									VideoPlayer.this.filePath = file.getAbsolutePath();
									fileDirectory = VideoPlayer.this.filePath.substring(0, VideoPlayer.this.filePath.lastIndexOf('/')+1);
									openUri(Uri.fromFile(file));
								}

								@Override
								public void onProgress(Object param)
								{
									// The download reports the share done (0 to 1); the
									// loading label shows it in percent. onBufferingUpdate
									// carries the player's error codes.
									Integer progress = Math.round(((Number) param).floatValue() * 100);
									// Reads the listener into a local once, so a destroy that
									// clears the field between the check and the call cannot cause
									// a null dereference. Example: progress 0.42 is sent as 42.
									PlayerCallback listener = playbackListener;
									if(listener != null)
										listener.onPositionChanged(progress);
								}
							});
						}
					});
				}
				else /// local, or simple files (e.g., http://, rtsp://, etc.)
				{
					final Uri uri = isLocalFile() ? Uri.fromFile(new File(filePath)) : Uri.parse(filePath);
					openUri(uri);
				}
			}
		}
	}

	/**
	 * False for directories, missing paths and remote URLs alike.
	 */
	final boolean isLocalFile() {
		final File file = new File(filePath);
		return file.exists() && file.isFile();
	}

	/**
	 * reopen the video
	 */
	public final void reopenVideo()
	{
		// Opens the URI of the last openUri again, so it does nothing before the first successful
		// open call.
		if (videoUri != null)
		{
			openUri(videoUri);
		}
	}

	private void openUri(final Uri uri)
	{
		// The codec flags are static globals in Config and are set before the engine is built. DTS
		// follows the core switch or, when that is off, the stored video preference; AC3 and EAC3
		// always follow the core switch together.
		if (controller.getHufPalCore().isEnabledDTSDecoder()) {
			Config.HAVE_DTS = true;
		} else {
			final VideoPositionPreferences preferencesVideo = (VideoPositionPreferences) controller.getJavaScriptInterface("HUFPREFERENCESVIDEO");
			if (preferencesVideo != null) {
				Config.HAVE_DTS = preferencesVideo.isDTSEnable();
			}
		}

		if (controller.getHufPalCore().isEnabledAC3Decoder()) {
			Config.HAVE_AC3 = true;
			Config.HAVE_EAC3 = true;
		} else {
			Config.HAVE_AC3 = false;
			Config.HAVE_EAC3 = false;
		}

		controller.runOnUiThread(new Runnable()
		{
			public final void run()
			{
				try
				{
					// The rest runs on the UI thread, where the engine is created and wired in a
					// fixed order: the listeners come before setDataSource and prepareAsync, so
					// onPrepared and onError cannot be missed.
					setState(PlayerState.IDLE);
					Log.v("mplayer", "openVideo(): mPlaybackEngineMode: " + engineMode);
					Log.d(logTag, "openVideo(): uri=" + uri);
					Log.d(logTag, "openVideo(): mFilePath=" + filePath);
	
	
					VideoPlayer.this.videoUri = uri;
					// The wrapper comes from a shared getter, and playbackEngine is replaced
					// before the new engine is created, so callbacks from the old engine fail the
					// identity checks.
					playbackEngine = CLMediaPlayerWrapper.getInstace();
	
					playbackEngine.createPlaybackEngine(engineMode, filePath);
					initMediaPlayer();
					playbackEngine.setDataSource(controller, uri);
					playbackEngine.setVideoView(view);
					/// force loading of external sub files
					if (isLocalFile())
						playbackEngine.addTimedTextSource(fileDirectory, null);
					// Preparation is asynchronous; the player becomes usable only when onPrepared
					// fires for this same wrapper.
					playbackEngine.prepareAsync();
					Log.d(logTag, "openVideo(): prepareAsync() called");
				}
				catch(IOException e)
				{
					// An IOException in the Android media player mode is final and is reported as
					// an unknown error. In other modes the open is retried once with engine mode
					// 2.
					if(engineMode == CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER)
					{
						Log.w(logTag, "IOExcep Unable to open content: " + e);
						onError(playbackEngine, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					}
					else
					{
						try
						{
							setState(PlayerState.IDLE);
							Log.e(logTag, "openVideo(): try to use ANDROIDMEDIAPLAYER");
							playbackEngine = CLMediaPlayerWrapper.getInstace();
							// The retry repeats the same wiring sequence; any failure of it is
							// reported as an unknown error.
							playbackEngine.createPlaybackEngine(2, filePath);
							initMediaPlayer();
							playbackEngine.setDataSource(controller, uri);
							playbackEngine.setVideoView(view);
							if (isLocalFile())
								playbackEngine.addTimedTextSource(fileDirectory, null);
							Log.d(logTag, "openVideo(): mFilePath=" + filePath);
							playbackEngine.prepareAsync();
							Log.d(logTag, "openVideo(): prepareAsync() called");
						}
						catch (Throwable exc)
						{
							Log.w(logTag, "IOExcep Unable to open content: " + exc);
							onError(playbackEngine, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					Log.w(logTag, "Illegal Unable to open content: " + e);
					onError(playbackEngine, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
				catch(Exception e)
				{
					// Other exceptions are only logged, so the state stays IDLE and the listener
					// hears nothing.
					Log.e(logTag, "openVideo(): setPlayerDataSource() e = " + e);
				}
			}
		});
	}

	/**
	 * Resets the prepared and error flags for the new engine and installs this object as every
	 * callback target; it must run before setDataSource.
	 */
	final synchronized void initMediaPlayer()
	{
		logDebug("initMediaPlayer");
		prepared = false;
		hasError = false;
		playbackEngine.setOnPreparedListener(this);
		playbackEngine.setOnCompletionListener(this);
		playbackEngine.setOnBufferingUpdateListener(this);
		playbackEngine.setOnSeekCompleteListener(this);
		playbackEngine.setOnVideoSizeChangedListener(this);
		playbackEngine.setOnErrorListener(this);
		playbackEngine.setOnInfoListener(this);
		playbackEngine.setScreenOnWhilePlaying(true);
	}

	/**
	 * The position is zeroed unless a resume offset was requested. The seek checker is stopped
	 * before the engine is released, so the checker does not poll a released wrapper.
	 */
	private synchronized void releasePlayback()
	{
		Log.d(logTag, "release");

		if(!keepPosition)
		{
			currentPosition = 0;
		}

		if (seekCheckThread != null && seekCheckThread.isAlive())
		{
			manageSeekThread(null);
			seekCheckThread = null;
		}
		releaseMediaPlayer();
	}

	final boolean isRtsp()
	{
		return videoPath.contains("rtsp://");
	}

	/// called periodically by the seek checker thread with the engine's actual position
	private void checkSeek(int actualPosition)
	{
		// The tolerance flips with the state: when not playing, the seek counts as done slightly
		// early; when playing, it must pass the target. Example: target 60000 finishes at 59900 or
		// more when paused, or at 60100 or more when playing.
		if (actualPosition >= (getState() != PlayerState.PLAYING ? -1 : 1) * timeEpsilon + seekPosition || isRtsp())
		{
			seekAgain = false;
			finishSeek(playbackEngine);
		}

		// posChanged holds only while a seek is still pending. seekFar means the engine has moved
		// past 100 ms yet sits more than maxSeekDelta from the target, and no repeat is already in
		// flight.
		final boolean posChanged = (seeking && seekPosition > 0);
		final boolean seekFar = (actualPosition > timeEpsilon &&
				!seekAgain &&
				Math.abs(actualPosition - seekPosition) > maxSeekDelta);

		if (posChanged && seekFar)
		{
			Log.i(logTag, "checkseek: seekagain...");
			seekAgain = true;
			seeking = false;
		}
		else if(seekPosition < 0 || seeking)
		{
			// The method returns here with nothing pending or while the seek is still running. It
			// reaches the re-seek below only when a seek target remains but seeking was cleared,
			// as after a far drift.
			return;
		}
		Log.i(logTag, "checkSeek:" + actualPosition);
		// Both branches re-issue the seek at the stored target; only ordinary devices also signal
		// buffering. seekTo sets seeking again, which keeps the checker loop alive.
		if(DeviceProfile.isSpecialDevice())
		{
			currentPosition = seekPosition;
			seekTo(seekPosition);
		}
		else /// is not a "special device"
		{
			currentPosition = seekPosition;
			seekTo(seekPosition);
			setBuffering(true);
		}
	}

	/**
	 * A null wrapper stops the checker, waiting up to 300 ms before interrupting it; otherwise a
	 * call from the checker itself keeps it running, and any other running checker is ended and
	 * joined before a new one starts, so at most one runs.
	 */
	private void manageSeekThread(final CLMediaPlayerWrapper wrapper)
	{
		/// stop the thread
		if(wrapper == null)
		{
			// Clearing seeking ends the checker's loop at its next wake-up, so a join of at most
			// 300 ms usually suffices before the thread is interrupted.
			seeking = false;
			try
			{
				if (seekCheckThread != null && seekCheckThread.isAlive())
				{
					seekCheckThread.join(300);
				}
				if (seekCheckThread.isAlive())
				{
					seekCheckThread.interrupt();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
		/// start the thread
		else
		{
			// seekTo calls this from inside the checker through checkSeek, and joining itself
			// would hang, so the running checker is simply kept.
			if (seekCheckThread == Thread.currentThread())
			{
				return;
			}
			// Clearing seeking and joining makes the old checker exit before a new one starts, so
			// at most one checker polls the engine.
			if (seekCheckThread != null && seekCheckThread.isAlive())
			{
				seeking = false;
				try
				{
					seekCheckThread.join();
				}
				catch (InterruptedException e)
				{
				}
			}
			// The checker polls the wrapper it was started with every 300 ms while a seek is
			// pending. On exit it always clears the buffering indicator.
			seekCheckThread = new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					Log.i(logTag, "checkSeeking start");
					while(seeking && seekPosition != -1)
					{
						try
						{
							Thread.sleep(300);
						}
						catch (InterruptedException e) {}

						checkSeek(wrapper.getCurrentPosition());
					}
					Log.i(logTag, "checkSeeking end");
					setBuffering(false);
				}
			});
			seekCheckThread.start();
		}
	}

	public final void stopPlayback()
	{
		stopVideo(false);
	}

	/*
	 * Capture video frame from video URI.
	 */

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public final void captureVideoFrame(final long position, final String pictureName) {

		// A negative position ends the retries below, which step back 1000 ms each time the
		// retriever returns no frame.
		if (position < 0)
			return;

		new Thread(new Runnable()
		{
			public final void run()
			{
				/// extract the frame
				Thread.currentThread().setName("captureVideoFrame");
				if (VideoPlayer.this.videoUri != null)
				{
					try
					{
						// Frames go to a "FrameCapture" folder under the app storage directory.
						// Any existing picture with the same name is deleted first, so the new
						// capture replaces it.
						File outputDir = new File(MediaUriUtil.getStorageDir(controller), "FrameCapture");
						if(!outputDir.exists())
						{
							outputDir.mkdirs();
						}
						File preferName = new File(outputDir, pictureName + ".png");
						if (outputDir.exists())
						{
							preferName.delete();
						}
						File outputPath = new File(outputDir, pictureName + ".png");
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						mmr.setDataSource(controller, videoUri);
						// The retriever takes microseconds, so the millisecond position is
						// multiplied by 1000: 5000 ms becomes 5000000 µs, snapped to the closest
						// sync frame.
						Bitmap rawBitmap = mmr.getFrameAtTime(
							position * 1000,
							MediaMetadataRetriever.OPTION_CLOSEST_SYNC
						);
						if(rawBitmap != null)
						{
							//Save bitmap to external storage
							try {

								FileOutputStream out = new FileOutputStream(outputPath);
								rawBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
								out.close();
							}
							catch (Exception e) {
								Log.e(logTag, "Fail to save bitmap", e);
							}
						}
						else
						{
							Log.e(logTag, "Fail to save bitmap position = " + position);
							// Retries one second earlier on a fresh thread, for example 3000 then
							// 2000, until a frame is found or the position drops below zero.
							captureVideoFrame(position - 1000, pictureName);
						}
						videoUri = null;
					}
					catch (Exception e)
					{
						Log.e(logTag, "Fail to save bitmap", e);
					}
				}
			}
		}).start();
	}

	/**
	 * isPausing keeps the position and skips saving resume info. The engine is stopped only from
	 * PLAYING without an error, but any cloud download is cancelled in every case.
	 */
	public final synchronized void stopVideo(boolean isPausing)
	{
		Log.i(logTag, "stopVideo");
		// The resume info is saved before anything is torn down, so it records the duration and
		// position of the session being stopped.
		if (!isPausing)
			controller.saveResumeInfo(filePath, duration, getCurrentPosition());

		if (playbackEngine != null && getState() == PlayerState.PLAYING && !hasError)
		{
			try
			{
				logDebug("stopVideo");
				stopPositionUpdates();
				if (!isPausing)
				{
					currentPosition = 0;
				}
				playbackEngine.stop();
				playbackEngine.releasePlaybackEngine();
				setState(PlayerState.STOPPED);
			}
			catch (Exception e)
			{
				Log.e(logTag, "Fail to stop", e);
			}
		}

		if (activeDownloadTask.get() != null) // release download task
		{
			DownloadManager mgr = DownloadManager.getInstance();
			mgr.cancelDownload((String) activeDownloadTask.get());
			mgr.release();
			activeDownloadTask.set(null);
		}
	}

	public final int getDuration()
	{
		return duration;
	}

	public final int getCurrentPosition()
	{
		int result = 0;

		// While a resume offset is pending, the stored offset is reported instead of the engine's
		// position. Before preparation or after an error, the method returns 0.
		if(keepPosition)
		{
			result = currentPosition;
		}
		else if(playbackEngine != null && prepared && !hasError)
		{
			// A stalled poller is turned into error 10008 through onError. That sets hasError, so
			// later calls return 0 until a new engine is prepared.
			if ((positionThread != null) && positionThread.isStalled()) {
				// poller is stalled
				onError(playbackEngine, 10008, 0);
			}
			result = (currentPosition);
		}
		return(result);
	}

	public final synchronized void seekTo(int msec)
	{
		Log.i(logTag, "seekTo:" + msec);
		logDebug("seekTo:" + msec);
		// The seek is marked pending even without an engine, and RTSP sources start buffering at
		// once.
		seeking = true;
		if(isRtsp())
		{
			buffering = true;
		}

		if(playbackEngine != null && !hasError)
		{
			currentPosition = msec;
			seekPosition = msec;
			try
			{
				playbackEngine.seekTo(msec);
			}
			catch(Exception e)
			{
			}

			// Only when not playing does the checker thread confirm the seek. While playing,
			// completion is left to onSeekComplete and the position poller.
			if(getState() != PlayerState.PLAYING)
			{
				manageSeekThread(playbackEngine);
			}
		}
	}

	private synchronized void finishSeek(CLMediaPlayerWrapper player)
	{
		// Only the current engine can finish a seek. Finishing clears the target and the resume
		// flag, so getCurrentPosition returns to the live position.
		if (playbackEngine == player)
		{
			if(seeking)
			{
				logDebug("seekToCompleted");
				Log.i(logTag, "seekToCompleted");
				seekPosition = -1;
				keepPosition = false;
				seeking = false;
				if (playbackListener != null)
				{
					playbackListener.onSeekComplete();
				}
			}
		}
	}

	public final boolean isPlaying()
	{
		// Asks the engine directly instead of trusting the stored state, so it returns false
		// during errors or before any open.
		if (playbackEngine != null && !hasError)
		{
			return playbackEngine.isPlaying();
		}
		return false;
	}

	/*---------------------------------------------------------------
	 * Mediaplayer event callbacks
	 */
	@Override
	public final void onBufferingUpdate(CLMediaPlayerWrapper player, int percent)
	{
		Log.d(logTag, "onBufferingUpdate " + percent);
		logDebug("onBufferingUpdate " + percent);
		bufferPercent = percent;
	}

	final void setBuffering(boolean flag)
	{
		Log.d(logTag, "onBufferingStateChanged: " + flag);
		logDebug("onBufferingStateChanged: buffering: " + flag);
		buffering = flag;
		if(playbackListener!=null)
			playbackListener.onBufferingChanged(flag);
	}

	@Override
	public final boolean onInfo(CLMediaPlayerWrapper player, int what, int extra) {
		Log.d(logTag, "onInfo what:" + what + " extra:" + extra);
		logDebug("onInfo what:" + what + " extra:" + extra);
		// Codes 701 and 702 only update playbackStatus; 5203 forwards its extra value to the
		// listener as an error code. The method always returns false.
		switch (what) {
		case 701:
		{
			playbackStatus = "START";
			break;
		}
		case 702:
		{
			playbackStatus = "END";
			break;
		}
		case 5203:
		{
			if(playbackListener!=null)
			{
				playbackListener.onErrorCode(extra);
			}
			break;
		}
		}
		return false;
	}

	@Override
	public final void onVideoSizeChanged(CLMediaPlayerWrapper player, int width, int height)
	{
		// A size from a replaced engine is ignored. Zero sizes are skipped, so the view keeps its
		// last valid size.
		if (playbackEngine != player)
		{
			return;
		}
		if (width > 0 && height > 0)
		{
			Log.v(logTag, "onVideoSizeChanged " + width + " " + height);
			logDebug("onVideoSizeChanged " + width + " " + height);
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			updateVideoSize();
		}
	}

	public final void updateVideoSize()
	{
		view.setVideoSize(videoWidth, videoHeight);
	}

	@Override
	public final synchronized void onCompletion(CLMediaPlayerWrapper player)
	{
		// A completion from a replaced engine is ignored. Otherwise polling stops and the position
		// rewinds to 0 before the state and the listener are updated.
		if (playbackEngine != player)
			return;

		Log.v(logTag, "onCompletion");
		logDebug("onCompletion");
		stopPositionUpdates();
		currentPosition = 0;
		setState(PlayerState.PLAYBACK_COMPLETED);
		if (playbackListener != null) playbackListener.onCompletion();

	}

	@Override
	public final void onPrepared(CLMediaPlayerWrapper player)
	{
		Log.d(logTag, "onPrepared");
		// Only the engine created by the latest openUri can mark the player prepared, which guards
		// against late callbacks after a reopen.
		if (playbackEngine != player)
		{
			return;
		}
		logDebug("onPrepared");
		setState(PlayerState.PREPARED);
		prepared = true;

		// The duration is read once here; onError sets it back to 0.
		duration = playbackEngine.getDuration();

		if (playbackListener != null)
		{
			try
			{
				playbackListener.onPrepared();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public final synchronized boolean onError(CLMediaPlayerWrapper player, int what, int extra)
	{
		// Errors from replaced engines return false without touching state.
		if (playbackEngine != player)
		{
			return false;
		}
		Log.e(logTag, "onError " + what + ", " + extra);
		// A license error, code 5204, leaves the state and playback flags alone. A DTS component
		// with purchasing enabled prompts a purchase; any other component shows the not-supported
		// toast. The method returns true for this case.
		if (what == 5204) /// insufficient license
		{
			if(extra == InsufficientLicenseException.Component.DECODER_DTS.ordinal()
					&& controller.getHufPalCore().isEnabledDTSPurchase())
			{
				Log.e(logTag, "DTS license onError " + what + ", " + extra);
				controller.notifyDtsPurchase();
			}
			else
			{
				controller.showToast(
						controller.getAudioNotSupportedString(),
						Toast.LENGTH_LONG, 0, 0.3f);
				Log.e(logTag, "License onError " + what + ", " + extra);
			}
			return true;
		}
		else
		{
			// Any other error moves the state to ERROR, clears the duration and prepared flag, and
			// sets hasError. Code 100 goes on to the END state.
			setState(PlayerState.ERROR);

			duration = 0;
			hasError = true;
			if (what == 100)
				setState(PlayerState.END);

			prepared = false;
			// The raw code is mapped per source through PlayerErrorMapper and sent to the
			// listener's onBufferingUpdate, which carries the player's error codes.
			int errorCode = PlayerErrorMapper.getErrorCode(controller, videoPath, what);
			if (playbackListener != null) playbackListener.onBufferingUpdate(errorCode);
			logDebug("onError " + what + ", " + extra + " errorCode:" + PlayerErrorMapper.getErrorName(errorCode));
		}
		return false;
	}

	@Override
	public final void onSeekComplete(CLMediaPlayerWrapper player)
	{
		// Unlike the other callbacks it does not check the reporting wrapper and does not clear
		// seek state; finishSeek does that.
		if (playbackListener != null) playbackListener.onSeekComplete();
		logDebug("onSeekComplete");
	}

	/*---------------------------------------------------------------
	 * Mediaplayer control methods
	 */

	/**
	 * Steps the music stream volume up or down until it matches the given
	 * fraction of the maximum volume.
	 */
	public final void setVolume(float fPercent)
	{
		/// normalize the argument to a range of floats
		/// where 0 is mute
		/// and 1 is max
		if(fPercent < 0f)
		{
			fPercent = 0f;
		}
		else if(fPercent > 1f)
		{
			fPercent = 1f;
		}

	    // Example: fPercent 0.5 with a maximum of 15 truncates to a target of 7; from a current
	    // volume of 10 the loop lowers the volume 3 steps.
	    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    int const_AudioRange = (int)((fPercent) * maxVolume);
		int modVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int direction = (const_AudioRange > modVolume) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
		// One adjustment per unit of difference; when target and current match, the loop runs zero
		// times.
		int nTimes = Math.abs(const_AudioRange - modVolume);
	    for( int i = 0; i < nTimes; i++ )
	    {
	    	audioManager.adjustSuggestedStreamVolume( direction, AudioManager.STREAM_MUSIC, 0 );
	    }
	}

	/**
	 * Returns -1 only when no audio manager was obtained; otherwise the raw music stream index,
	 * not a fraction.
	 */
	public final int getVolume()
	{
		if(audioManager != null)
		{
			return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return(-1);
	}

	public final void setMuted(boolean mute)
	{
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}


	/*---------------------------------------------------------------
	 * ...
	 */

	public final void destroy()
	{
		Log.d(logTag, "VideoPlayer destroy");
		// The DESTROY state makes later openVideoSync calls return early, and the listener is
		// cleared before the release so it hears nothing more.
		setState(PlayerState.DESTROY);
		playbackListener = null;

		// With a relay thread the release goes through it; otherwise it runs on the calling
		// thread.
		if (tcpRelay == null)
			releaseMediaPlayer();
		else
			tcpRelay.releaseMediaPlayer();

		// Unregisters the call state listener that the constructor registered.
		if(telephonyManager != null && phoneStateListener != null)
			telephonyManager.listen(phoneStateListener, android.telephony.PhoneStateListener.LISTEN_NONE);
		debugEnabled = false;
		debugLog.clear();
	}


	/**
	 *  release the media player
	 */

	final synchronized void releaseMediaPlayer()
	{
		// Stops the position poller and the relay handlers before running the releaser
		// synchronously on this thread; run is called directly, not through a new thread.
		if (playbackEngine != null)
		{
			try
			{
				stopPositionUpdates();
				RelayServer.getInstance().stopAllHandlers();
				Log.d(logTag, "releaseMediaPlayer() sync release");
				(new MediaPlayerReleaser(this, playbackEngine)).run();
			}
			catch(Throwable e)
			{
				Log.e(logTag, "releaseMediaPlayer error: ", e);
			}
		}
	}

	// relay exception
	@Override
	public final void onError(final Exception e)
	{
		// Relay failures may arrive on another thread, so they are posted to the constructing
		// thread and then reported as error 10009 through the engine's onError path.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				logDebug("onRelayError: " + e.getMessage());
				Log.e(logTag, "TCP relay error.");
				playbackEngine.stop();
				onError(playbackEngine, 10009, 0);
			}
		});
	}

	private synchronized void startPositionUpdates()
	{
		// The poller is created lazily and started only if not alive, so repeated playVideo calls
		// keep a single poller.
		if(positionThread==null)
		{
			positionThread = new PositionPollerThread(this, (byte) 0);
		}
		if(!positionThread.isAlive())
		{
			positionThread.start();
		}
		logDebug("startUpdateCurrentPosition");
	}

	private synchronized void stopPositionUpdates()
	{
		if(positionThread!=null)
		{
			// The interrupted poller is dropped, and the next start builds a fresh one, because a
			// finished Thread cannot be started again.
			positionThread.interrupt();
			positionThread = null;
		}
		logDebug("stopUpdateCurrentPosition");
	}

	public final synchronized void pauseVideo()
	{
		// Pausing is accepted from PLAYING or PAUSED, so a repeated pause is harmless. The poller
		// stops before the engine pauses.
		if (playbackEngine != null && !hasError && (getState() == PlayerState.PLAYING || getState() == PlayerState.PAUSED))
		{
			logDebug("pauseVideo");
			Log.d(logTag, "pauseVideo");
			setState(PlayerState.PAUSED);
			stopPositionUpdates();
			playbackEngine.pause();
		}
	}

	public final synchronized void playVideo()
	{
		// Does nothing until onPrepared has run for the current engine and no error is pending.
		if (!prepared || playbackEngine == null || hasError)
		{
			return;
		}

		logDebug("playVideo");
		Log.v(logTag, "playVideo");
		// The engine starts before the state turns PLAYING, and polling starts last, so the poller
		// never runs ahead of playback.
		playbackEngine.start();
		setState(PlayerState.PLAYING);

		startPositionUpdates();
	}

	public final void setPlaybackListener(PlayerCallback listener)
	{
		playbackListener = listener;
	}

	// ------------------------------------------------------------------------
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final ArrayList getAudioTrackIndexes() {
		ArrayList indexes = null;
		// Track info needs API 16. Below it, or for AVI sources, the result is null, not an empty
		// list.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			Log.w(logTag, "getAudioTrackIndexes() SDK level: " + Build.VERSION.SDK_INT + " < 16, TrackInfo not supported");
		}
		else if (! isAviFile() ) {
			// Holds indexes into the full track info array, not audio-only positions. Example:
			// tracks [video, audio, audio] give [1, 2].
			indexes = new ArrayList<Integer>();
			try {
				Log.d( logTag, "getAudioTrackIndexes()" );
				indexes.clear();

				MediaPlayer.TrackInfo[] trackInfoArray = playbackEngine.getTrackInfo();
				for (int i = 0; i < trackInfoArray.length; i++) {
					int type = trackInfoArray[i].getTrackType();
					if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						Log.d( logTag, "TrackInfo["+i+"].getLanguage="+ trackInfoArray[i].getLanguage() );
						indexes.add( i );
					}
				}
			} catch (Throwable t) {
				Log.e(logTag, "getAudioTrackIndexes() error", t);
				indexes = null;
			}
		}
		return indexes;
	}

	/**
	 * @return subtitle information
	 */
	public final ArrayList getSubtitleInformation()
	{
		// Any Throwable clears the list, so callers get an empty list rather than a partial one.
		ArrayList subtitleList = new ArrayList();

		try
		{
			Log.d(logTag, "getSubtitleInformation()");
			List timeTextTrackInfoList = playbackEngine.getTimedTextTrackInfo();

			for(int i = 0; i < timeTextTrackInfoList.size(); i++)
			{
				CLTimedTextDriver.TimedTextTrackInfo timedTextTrackInfo = (CLTimedTextDriver.TimedTextTrackInfo)timeTextTrackInfoList.get(i);
				if (timedTextTrackInfo != null)
				{
					String description = timedTextTrackInfo.getLanguage();
					// An undefined language falls back to the subtitle file name without its last
					// extension: "/s/movie.en.srt" gives "movie.en".
					if("und".equals(description))
					{
						File fTemp = new File(timedTextTrackInfo.getFilePath());
						String filenameTemp = fTemp.getName();
						description = filenameTemp.substring(0, filenameTemp.lastIndexOf("."));
					}
					// The last argument is the position in the timed-text list;
					// selectTimedTextTrack later uses it as the track index.
					subtitleList.add(new SubtitleInfo(
								timedTextTrackInfo.getFilePath(),
								description,
								timedTextTrackInfo.getTrackType(),
								timedTextTrackInfo.getMIMEType(), i));
				}
			}
		}
		catch(Throwable t)
		{
			Log.e(logTag, "getSubtitleInformation() error", t);
			subtitleList.clear();
		}
		return subtitleList;
	}

	/**
	 * Selects (or deselects) the subtitle track read from the given file.
	 */
	public final boolean loadSubtitle(String path, boolean selected)
	{
		// Rebuilds the subtitle list on each call and selects the first entry whose file path
		// equals the given path; it returns false when none matches.
		ArrayList subtitles = getSubtitleInformation();
		for (int i = 0; i < subtitles.size(); i++)
		{
			SubtitleInfo info = (SubtitleInfo) subtitles.get(i);
			if (info.path != null && info.path.equals(path))
			{
				return selectTimedTextTrack(info.trackId, selected);
			}
		}
		return false;
	}

	public final boolean selectTimedTextTrack(int index, boolean selected)
	{
		try
		{
			// Any Throwable from the engine is logged and turned into false.
			playbackEngine.selectTimedTextTrack(index, selected);
		}
		catch(Throwable t)
		{
			Log.e(logTag, "selectTimedTextTrack() error", t);
			return false;
		}
		return true;
	}

	/**
	 * Needs API 16; below it, or when the engine throws, it returns false. The index is one from
	 * getAudioTrackIndexes, in the full track list.
	 */
	public final boolean selectAudioTrack(int index) {
		boolean result = false;
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			Log.w(logTag, "selectTrack() SDK level: " + Build.VERSION.SDK_INT + " < 16, TrackInfo not supported");
		}
		else {
			try {
				Log.d(logTag, "selectTrack() index="+index);
				playbackEngine.selectTrack(index );
				result = true;
			} catch (Throwable t) {
				Log.e(logTag, "selectTrack() error", t);
			}
		}
		return result;
	}

	/**
	 * Audio track info is not available for AVI sources.
	 *
	 * @return the audio track languages, or null
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final String[] getAudioTrackLanguages()
	{
		String[] tracks = null;
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			Log.w(logTag, "getAudioTrackLanguages() SDK level: " + Build.VERSION.SDK_INT + " < 16, TrackInfo not supported");
		}
		else if (  !isAviFile() ) {
			try {
				Log.d("VideoPlayer", "getAudioTrackLanguages()");
				MediaPlayer.TrackInfo[] trackInfoArray = playbackEngine.getTrackInfo();
				// Languages are read through the full-list indexes. An undefined language is
				// labelled by its position among the audio tracks, so the second audio track
				// becomes "Track 1".
				List indexes = getAudioTrackIndexes();
				tracks = new String[indexes.size()];
				for (int i = 0; i < indexes.size(); i++) {
					int index = ((Integer)indexes.get(i)).intValue();
					tracks[i] = trackInfoArray[index].getLanguage();
					if (tracks[i].equals("und")) // undefined
					{
						tracks[i] = "Track " + i;
					}
				}
			} catch (Throwable t) {
				Log.e(logTag, "getAudioTrackLanguages() error", t);
				tracks = null;
			}
		}
		return tracks;
	}

	private boolean isAviFile()
	{
		// With no URI the source counts as AVI, so the track queries return null. Example:
		// "/x/Movie.AVI" and "/x/a.avi?x=1" both match.
		return ((videoUri == null) || videoUri.getPath().matches(".*\\.[aA][vV][iI](?:\\?.*)?$"));
	}

}
