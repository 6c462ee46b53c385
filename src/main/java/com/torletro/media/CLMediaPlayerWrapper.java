/*
 * Wraps one interchangeable playback engine behind a single facade that apps drive like the
 * framework MediaPlayer. createPlaybackEngine releases any previous engine, picks an
 * implementation (auto-detection looks at the data source's extension and container), hooks the
 * shared callbacks object to it and sets mIsEngineReady. Most control calls throw
 * IllegalStateException until that flag is set, while the getters return 0 or false instead. A
 * subtitle driver is built lazily on the first timed-text call and is kept in step with start,
 * pause and seek. The usual order is createPlaybackEngine, setVideoView, setDataSource, prepare,
 * then onPrepared, playback and releasePlaybackEngine.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.utility.CLUtility;
import com.torletro.media.video.CLVideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CLMediaPlayerWrapper
{
    /**
     * Passing AUTODETECT to createPlaybackEngine makes it call selectPlaybackEngine on the data
     * source. Any value not listed here falls through to the framework MediaPlayer.
     */
    public static final int PLAYBACK_ENGINE_AUTODETECT    = 0;
    /** @deprecated No longer supported; createPlaybackEngine() throws UnsupportedOperationException for it. */
    @Deprecated
    public static final int PLAYBACK_ENGINE_CLMEDIAPLAYER = 1;
    public static final int PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER = 2;
    public static final int PLAYBACK_ENGINE_CLDROIDMF = 3;
    public static final int PLAYBACK_ENGINE_CLDVDENGINE = 4;
    public static final int PLAYBACK_ENGINE_CLSTREAMINGENGINE = 5;

    /**
     * These mirror the framework values, so setVideoScalingMode hands them to the engine
     * unchanged.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT                   = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING     = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    public static final int MEDIA_TRACK_TYPE_UNKNOWN                          = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO                            = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO                            = 2;

    /**
     * Shares 0x1453 with CL_MEDIA_INFO_ACTIVE_AUDIO_TRACK_CHANGED, so a listener must tell them
     * apart by whether onError or onInfo delivered the code.
     */
    public static final int CL_MEDIA_ERROR_UNSUPPORT_AUDIO = 0x1453;    // 5203

    public static final int CL_MEDIA_ERROR_REQUIRE_LICENSE_FEE = 0x1454;    // 5204

    /**
     * @see onInfo(CLMediaPlayerWrapper mp, int what, int extra) in CLMediaPlayerWrapperListener.
     */
    public static final int CL_MEDIA_INFO_ACTIVE_AUDIO_TRACK_CHANGED = 0x1453; // 5203

    public static final String HEADER_SEEK_MODE = "CL-SEEK-MODE";

    public static final String HEADER_DURATION = "CL-DURATION";

    public static final String HEADER_FILESIZE = "CL-FILESIZE";

    public static final String HEADER_DTCP_PORT = "CL-DTCP-Port";

    /**
     * An AVI that the default player reports it can play goes to this engine instead of
     * PLAYBACK_ENGINE_CLDROIDMF.
     */
    private static final int PREFERRED_AVI_PLAYBACK_ENGINE = PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER;;

    private static boolean isAdvPlayerReady()
    {
        // The advanced engines (MediaSession, DVDSession, NetworkStreamingSession) are created only at
        // API level 16 or higher; below that every mode falls back to the framework MediaPlayer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return true;
        else
            return false;
    }

    private static final String TAG = "CLMediaPlayerWrapper";

    CLMediaPlayerWrapper()
    {
    }

    /**
     * The holder class is initialised on first access, so the shared instance is created lazily
     * and the class-initialisation lock yields one instance even under concurrent first calls.
     */
    private static class Singleton
    {
        private static final CLMediaPlayerWrapper INSTANCE = new CLMediaPlayerWrapper();
    }

    public static CLMediaPlayerWrapper getInstace()
    {
        return Singleton.INSTANCE;
    }

    /**
     * Unlike getInstace, each call returns an independent wrapper with its own engine, listeners
     * and subtitle state.
     */
    public static CLMediaPlayerWrapper createInstace()
    {
        return new CLMediaPlayerWrapper();
    }

    /* This method allows to assign an extended ICLPlayer interface.
     * This method returns null when the extended interface is unsupported.
     */
    public final <T> T getExtraInterface(Class<T> theClass)
    {
        T ret = null;
        try // The ClassCastException will be threw if Class<T> != mMediaPlayerInst.getClass()
        {
            // Class.cast throws ClassCastException when the current engine does not implement T;
            // that is caught and null is returned. With no engine created, cast(null) also yields
            // null.
            ret = theClass.cast(mMediaPlayerInst);
        }
        catch (Throwable e)
        {
            // do nothing
        }
        return ret;
    }

    @Deprecated
    public final void setDisplay(SurfaceHolder sh)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // Clearing the view means initTimedTextDriver will not render subtitles onto a CLVideoView
        // for this surface.
        mVideoView = null;
        mMediaPlayerInst.setDisplay(sh);
    }

    @Deprecated
    public final void setSurface(Surface surface)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mVideoView = null;
        mMediaPlayerInst.setSurface(surface);
    }

    public final void setVideoView(CLVideoView videoView)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // With this debug flag set, the view's SurfaceHolder goes through the deprecated
        // setDisplay path, which leaves mVideoView null.
        if (StaticConfig.getBoolean("DEBUG_DEPRECATED_SURFACE_RENDERING", false))
        {
            setDisplay(videoView.asInternals().getSurfaceHolder());
            return;
        }
        // The stored view later decides, in initTimedTextDriver, whether subtitles are drawn on
        // its overlay.
        mVideoView = videoView;
        mMediaPlayerInst.setVideoView(videoView);
    }

    public final void setVideoScalingMode(int mode)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // Below API 16 the requested mode is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mMediaPlayerInst.setVideoScalingMode(mode);
        else
        {
            // do nothing.
        }
    }

    private final static String EXT_AVI = "avi";

    /**
     * Example: "movie.AVI" lowercases to "avi" and goes to the default player if it can play it,
     * otherwise to CLDROIDMF. A local MKV container goes to CLDROIDMF, an HTTP_FILE source to
     * streaming and DVD_VIDEO to the DVD engine.
     */
    private static int selectPlaybackEngine(String uri)
    {
        // Kept for null or empty sources, API below 16, local files in other containers and any
        // checker failure.
        int engine = PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER;

        // unsupported
        if (uri == null || uri.isEmpty())
            return engine;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER;

        // The extension test runs before any MediaFormatChecker is built, so a file named .avi is
        // never probed for its container.
        String ext = CLUtility.getFileExtension(uri).toLowerCase(Locale.US);
        if (EXT_AVI.equals(ext))
        {
            // Use the default player for AVI files whenever it can play them.
            if (MediaFormatChecker.defaultPlayerCanPlay(uri))
            {
                Log.d(TAG, "The default player supports AVI playback, will using it ...");
                engine = PREFERRED_AVI_PLAYBACK_ENGINE;
            }
            else
            {
                engine = PLAYBACK_ENGINE_CLDROIDMF;
            }
            return engine;
        }

        try
        {
            MediaFormatChecker mediaChecker = new MediaFormatChecker(uri);

            switch (mediaChecker.getMediaType())
            {
                case LOCAL_FILE:
                    String mime = mediaChecker.getContainerMIME();
                    if ("video/avi".equals(mime))
                    {
                        if (MediaFormatChecker.defaultPlayerCanPlay(uri))
                        {
                            Log.d(TAG, "The default player supports AVI playback, will using it ...");
                            engine = PREFERRED_AVI_PLAYBACK_ENGINE;
                            break;
                        }
                        // Reached for an AVI container whose name lacks the .avi extension when
                        // the default player cannot play it.
                        engine = PLAYBACK_ENGINE_CLDROIDMF;
                    }
                    else if ("video/x-matroska".equals(mime))
                    {
                        engine = PLAYBACK_ENGINE_CLDROIDMF;
                        break;
                    }
                    break;
                case HTTP_FILE:
                    engine = PLAYBACK_ENGINE_CLSTREAMINGENGINE;
                    break;
                case DVD_VIDEO:
                    engine = PLAYBACK_ENGINE_CLDVDENGINE;
                    break;
            }
        }
        catch (Throwable t)
        {
            // Any Throwable from probing is logged, and the framework MediaPlayer chosen above is
            // kept.
            Log.e(TAG, "MediaFormatChecker error", t);
        }

        return engine;
    }

    /**
     * Stays null until initTimedTextDriver runs and the driver's asPlayer returns a player; start,
     * pause, seekTo and onSeekComplete skip subtitle syncing while it is null.
     */
    @Deprecated
    CLTimedTextDriver.TimedTextPlayer mTimedTextPlayer;
    /**
     * Package-private so the callbacks can read the playback position after a seek.
     */
    ICLPlayer mMediaPlayerInst;
    private boolean mIsEngineReady;
    /**
     * Set by the callbacks when the engine reports preparation and cleared on release. It gates
     * the timed-text queries and the flag passed to addTimedTextSource.
     */
    boolean mPrepared;

    private InternalVideoOverlayPlayer mVideoOverlayPlayer;
    CLTimedTextDriver mTimedTextDriver;
    /**
     * Filled either by an advanced engine in createPlaybackEngine or by the bound overlay in
     * initTimedTextDriver.
     */
    private CLTimedTextRenderer mTimedTextRenderer;

    private CLVideoView mVideoView;

    /**
     * This one object is registered on every engine and on the subtitle driver, and forwards each
     * event to the listener fields below.
     */
    private final CLMediaPlayerWrapperCallbacks mCallbacks = new CLMediaPlayerWrapperCallbacks(this);
    /**
     * Listener fields belong to the wrapper rather than the engine, so they survive
     * releasePlaybackEngine and apply to the next engine.
     */
    OnBufferingUpdateListener mOnBufferingUpdateListener;
    OnCompletionListener mOnCompletionListener;
    OnErrorListener mOnErrorListener;
    OnInfoListener mOnInfoListener;
    OnPreparedListener mOnPreparedListener;
    OnSeekCompleteListener mOnSeekCompleteListener;
    OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    CLTimedTextDriver.OnTimedTextListener mOnTimedTextListener;

    private void registerListeners()
    {
        mMediaPlayerInst.setOnPreparedListener(mCallbacks);
        mMediaPlayerInst.setOnCompletionListener(mCallbacks);
        mMediaPlayerInst.setOnBufferingUpdateListener(mCallbacks);
        mMediaPlayerInst.setOnSeekCompleteListener(mCallbacks);
        mMediaPlayerInst.setOnVideoSizeChangedListener(mCallbacks);
        mMediaPlayerInst.setOnErrorListener(mCallbacks);
        mMediaPlayerInst.setOnInfoListener(mCallbacks);
    }

    /**
     * Runs before stop and release so that no event from the engine being torn down reaches the
     * app's listeners.
     */
    private void unregisterListeners()
    {
        mMediaPlayerInst.setOnPreparedListener(null);
        mMediaPlayerInst.setOnCompletionListener(null);
        mMediaPlayerInst.setOnBufferingUpdateListener(null);
        mMediaPlayerInst.setOnSeekCompleteListener(null);
        mMediaPlayerInst.setOnVideoSizeChangedListener(null);
        mMediaPlayerInst.setOnErrorListener(null);
        mMediaPlayerInst.setOnInfoListener(null);
    }

    /**
     * Must run on a thread with a Looper; any other thread than main is only logged. Calling it
     * again discards the previous engine, video view and subtitles.
     */
    public final void createPlaybackEngine(int mode, String dataSource)
    {
        Log.d(TAG, "createPlaybackEngine");

        if (Looper.myLooper() == null)
            throw new IllegalStateException("createPlaybackEngine() cannot be called from a thread without a looper." +
                    " Please call it from main thread!");

        if (!CLUtility.isMainThread())
            Log.e(TAG, "Create playback engine from a thread other than main thread is unsupported!" +
                    " The engine will NOT behave correctly!");

        releasePlaybackEngine();

        // dataSource is read only for auto-detection; explicit modes ignore it.
        if (mode == PLAYBACK_ENGINE_AUTODETECT)
        {
            mode = selectPlaybackEngine(dataSource);
        }

        switch (mode)
        {
            // By this point the previous engine is already released, so the wrapper stays not
            // ready after this exception.
            case PLAYBACK_ENGINE_CLMEDIAPLAYER:
                throw new UnsupportedOperationException("Forget the OrionPlayer! My friend.");
            case PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER:
                Log.d(TAG, "Create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                break;
            case PLAYBACK_ENGINE_CLDROIDMF:
                if (isAdvPlayerReady())
                {
                    Log.d(TAG, "Create MediaSession");
                    mMediaPlayerInst = new MediaSession();
                    // An advanced engine supplies its own renderer, so initTimedTextDriver will
                    // not bind the video view's overlay.
                    mTimedTextRenderer = ((MediaSession) mMediaPlayerInst).getTimedTextRenderer();
                }
                else
                {
                    Log.d(TAG, "API level not support PLAYBACK_ENGINE_CLDROIDMF, create default MediaPlayer");
                    mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                }
                break;
            case PLAYBACK_ENGINE_CLDVDENGINE:
                if (StaticConfig.supportsDVD() && isAdvPlayerReady())
                {
                    Log.d(TAG, "Create DVDSession");
                    mMediaPlayerInst = new DVDSession();
                    mTimedTextRenderer = ((DVDSession) mMediaPlayerInst).getTimedTextRenderer();
                }
                else
                {
                    Log.d(TAG, "Do not support PLAYBACK_ENGINE_CLDVDENGINE, create default MediaPlayer");
                    mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                }
                break;
            case PLAYBACK_ENGINE_CLSTREAMINGENGINE:
                if (StaticConfig.supportsCLStreaming() && isAdvPlayerReady())
                {
                    Log.d(TAG, "Create NetworkStreamingSession");
                    mMediaPlayerInst = new NetworkStreamingSession();
                    mTimedTextRenderer = ((NetworkStreamingSession) mMediaPlayerInst).getTimedTextRenderer();
                }
                else
                {
                    Log.d(TAG, "Do not support PLAYBACK_ENGINE_CLSTREAMINGENGINE, create default MediaPlayer");
                    mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                }
                break;
            default:
                Log.d(TAG, "unknown mode, create default MediaPlayer");
                mMediaPlayerInst = new MediaPlayerAdaptor(new MediaPlayer());
                break;
        }

        // Listeners and the music stream type are applied to whichever engine was built, before
        // the ready flag lets other calls through.
        registerListeners();
        mMediaPlayerInst.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mIsEngineReady = true;
    }

    /**
     * Runs lazily from the timed-text methods and does nothing once a driver exists, so the
     * renderer choice is fixed at the first call.
     */
    private void initTimedTextDriver()
    {
        if (mTimedTextDriver == null)
        {
            // Subtitles are rendered onto the video view only when a CLVideoView without legacy overlay
            // rendering is in use; otherwise no renderer is handed to the driver.
            boolean renderOnVideoView = mVideoView != null && !mVideoView.getOverlayView().isLegacyRendering();
            if (renderOnVideoView && mTimedTextRenderer == null)
            {
                mVideoOverlayPlayer = mVideoView.getOverlayView().bind(this);
                mTimedTextRenderer = mVideoOverlayPlayer.getTimedTextRenderer();
            }
            CLTimedTextRenderer renderer = renderOnVideoView ? mTimedTextRenderer : null;
            // When not rendering on the view, the driver is created with a null renderer.
            mTimedTextDriver = CLTimedTextDriver.create(mMediaPlayerInst, renderer);
            mTimedTextDriver.setOnTimedTextLoadedListener(mCallbacks);
            mTimedTextPlayer = mTimedTextDriver.asPlayer();
            if (mTimedTextPlayer != null)
                mTimedTextPlayer.setOnTimedTextListener(mCallbacks);
        }
    }

    /**
     * Can be called with nothing created; each part is released only if present, in reverse of how
     * it was built.
     */
    public final void releasePlaybackEngine()
    {
        Log.d(TAG, "releasePlaybackEngine");

        // The flags are cleared first, so the getters return defaults and control calls throw from
        // here on.
        mIsEngineReady = false;
        mPrepared = false;

        mTimedTextRenderer = null;
        mTimedTextPlayer = null;

        if (mVideoOverlayPlayer != null)
        {
            mVideoOverlayPlayer.release();
            mVideoOverlayPlayer = null;
        }

        if (mTimedTextDriver != null)
        {
            // The subtitle driver is released while the engine it was created with still exists.
            mTimedTextDriver.release();
            mTimedTextDriver = null;
        }

        if (mMediaPlayerInst != null)
        {
            unregisterListeners();
            mMediaPlayerInst.stop();
            mMediaPlayerInst.release();
            mMediaPlayerInst = null;
        }

        // The view is dropped, so setVideoView must be called again after the next
        // createPlaybackEngine.
        mVideoView = null;
    }

    public final void setDataSource(Context context, Uri uri) throws IOException
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setDataSource(context, uri);
    }

    public final void setDataSource(Context context, Uri uri, Map<String, String> header) throws IOException
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        // Below API 14 the header map is dropped and only the URI is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Android 4.0
            mMediaPlayerInst.setDataSource(context, uri, header);
        else
            mMediaPlayerInst.setDataSource(context, uri);
    }

    public final void setDataSource(String localPathOrURI) throws IOException
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setDataSource(localPathOrURI);
    }

    public final void setDataSource(FileDescriptor fd) throws IOException
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setDataSource(fd);
    }

    public final void start()
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.start();
        // The subtitle player is started from the engine's current position only when the driver
        // reports at least one timed-text track.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty())
        {
            mTimedTextPlayer.setState(true);
            mTimedTextPlayer.start(mMediaPlayerInst.getCurrentPosition());
        }
        if (mVideoOverlayPlayer != null)
            mVideoOverlayPlayer.start();
    }

    public final void stop()
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // The overlay is stopped before the engine, in both stop and pause.
        if (mVideoOverlayPlayer != null)
            mVideoOverlayPlayer.stop();
        mMediaPlayerInst.stop();
    }

    public final void pause()
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        if (mVideoOverlayPlayer != null)
            mVideoOverlayPlayer.stop();
        mMediaPlayerInst.pause();
        // Pausing resets subtitle timing; the next start re-arms it from the current position.
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty())
        {
            mTimedTextPlayer.setState(false);
            mTimedTextPlayer.reset();
        }
    }

    public final void setWakeMode(Context context, int mode)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");

        mMediaPlayerInst.setWakeMode(context, mode);
    }

    public final void setScreenOnWhilePlaying(boolean screenOn)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.setScreenOnWhilePlaying(screenOn);
    }

    public final void prepare() throws IOException
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.prepare();
    }

    public final void prepareAsync()
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        mMediaPlayerInst.prepareAsync();
    }

    public final int getVideoWidth()
    {
        // Returning 0 or false instead of throwing lets UI polling call these getters before an
        // engine exists.
        if (!mIsEngineReady)
            return 0;
        return mMediaPlayerInst.getVideoWidth();
    }

    public final int getVideoHeight()
    {
        if (!mIsEngineReady)
            return 0;
        return mMediaPlayerInst.getVideoHeight();
    }

    public final boolean isPlaying()
    {
        if (!mIsEngineReady)
            return false;
        return mMediaPlayerInst.isPlaying();
    }

    public final void seekTo(int msec)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // Subtitles are reset here and restarted in onSeekComplete, once the engine's new position
        // is known.
        mMediaPlayerInst.seekTo(msec);
        if (mTimedTextPlayer != null && !mTimedTextDriver.getTimedTextTrackInfo().isEmpty())
        {
            Log.d(TAG, "mTimedTextDriver seeking!");
            mTimedTextPlayer.reset();
        }
    }

    public final int getCurrentPosition()
    {
        if (!mIsEngineReady)
            return 0;
        return mMediaPlayerInst.getCurrentPosition();
    }

    public final int getDuration()
    {
        if (!mIsEngineReady)
            return 0;
        return mMediaPlayerInst.getDuration();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final MediaPlayer.TrackInfo[] getTrackInfo()
    {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        // Returns null below API 16 and an empty array when the engine's call throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return null;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                return mMediaPlayerInst.getTrackInfo();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "getTrackInfo failed", t);
        }

        return new MediaPlayer.TrackInfo[0];
    }

    public final void addTimedTextSource(String path, Charset cs) throws IOException
    {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        // The driver is created before any file is added. The third argument is true when sources
        // are added before the engine has reported preparation.
        initTimedTextDriver();
        File file = new File(path);
        if (file.isDirectory())
        {
            // Only regular files directly inside the directory are added; subdirectories are not
            // searched.
            File[] children = file.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.isFile();
                }
            });
            for (File f : children)
            {
                try
                {
                    mTimedTextDriver.addTimedTextSource(f, cs, !mPrepared);
                }
                catch (Throwable e)
                {
                    // A file that fails to load is logged and skipped, so the remaining files are
                    // still added.
                    Log.w(TAG, "addTimedTextSource failed " + f.getPath());
                }
            }
        }
        else
        {
            mTimedTextDriver.addTimedTextSource(file, cs, !mPrepared);
        }
    }

    public final void addTimedTextSource(Context context, Uri uri, String mimeType)
    {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        // This overload and the two below it unconditionally throw UnsupportedOperationException.
        throw new UnsupportedOperationException(
                "addTimedTextSource(Context context, Uri uri, String mimeType) is not implemented yet.");
    }

    public final void addTimedTextSource(FileDescriptor fd, String mimeType)
    {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        throw new UnsupportedOperationException("addTimedTextSource(FileDescriptor fd, String mimeType) is not implemented yet.");
    }

    public final void addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType)
    {
        if (!mIsEngineReady)
            new IllegalStateException("The engine has not been initialized yet!");
        throw new UnsupportedOperationException("addTimedTextSource(FileDescriptor fd, long offset, " +
                "long length, String mimeType) is not implemented yet.");
    }

    public final void selectTrack(int index)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // Engine exceptions are logged and swallowed here, while deselectTrack lets them
        // propagate. Both do nothing below API 16.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mMediaPlayerInst.selectTrack(index);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "selectTrack", t);
        }
    }

    public final void deselectTrack(int index)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // do nothing
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mMediaPlayerInst.deselectTrack(index);
        }
    }

    public final void selectTimedTextTrack(int index, boolean select)
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        // Preparation is required before timed-text track selection or queries. The driver is
        // built on first use if no source was added earlier.
        if (!mPrepared)
            throw new IllegalStateException("The engine has not been prepared yet! Is onPrepared() called?");
        initTimedTextDriver();
        mTimedTextDriver.selectTimedTextTrack(index, select);
    }

    @SuppressWarnings("unchecked")
    public final List getTimedTextTrackInfo()
    {
        if (!mIsEngineReady)
            throw new IllegalStateException("The engine has not been initialized yet!");
        if (!mPrepared)
            throw new IllegalStateException("The engine has not been prepared yet! Is onPrepared() called?");
        initTimedTextDriver();
        return mTimedTextDriver.getTimedTextTrackInfo();
    }

    public final void setOnPreparedListener(OnPreparedListener listener)
    {
        // Setters only store the listener; no engine is needed, and the callbacks read the field
        // when each event arrives.
        mOnPreparedListener = listener;
    }

    public final void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        mOnBufferingUpdateListener = listener;
    }

    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

    /** @deprecated Time Text Listener. Use VideoOverlayView based subtitle rendering instead. */
    @Deprecated
    public final void setOnTimedTextListener(CLTimedTextDriver.OnTimedTextListener listener)
    {
        // Logged as an error on every call, including through setMediaPlayerListener.
        Log.e(TAG, "setOnTimedTextListener() is deprecated! Use VideoOverlayView based subtitle rendering instead.");
        mOnTimedTextListener = listener;
    }

    public final void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    public final void setOnInfoListener(OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }

    /**
     * @deprecated Use different listeners instead.
     * @see setOnPreparedListener
     * @see setOnCompletionListener
     * @see setOnBufferingUpdateListener
     * @see setOnSeekCompleteListener
     * @see setOnVideoSizeChangedListener
     * @see setOnTimedTextListener: deprecated! Use VideoOverlayView based subtitle rendering instead.
     * @see setOnErrorListener
     * @see setOnInfoListener
     */
    @Deprecated
    public final void setMediaPlayerListener(CLMediaPlayerWrapperListener listener)
    {
        // One object implementing every interface fills all slots, overwriting any listeners set
        // individually.
        mOnPreparedListener = listener;
        mOnCompletionListener = listener;
        mOnBufferingUpdateListener = listener;
        mOnSeekCompleteListener = listener;
        mOnVideoSizeChangedListener = listener;
        mOnErrorListener = listener;
        mOnInfoListener = listener;
        setOnTimedTextListener(listener);
    }

    public interface OnPreparedListener
    {
        /**
         * Each callback receives the wrapper, not the engine's MediaPlayer.
         */
        void onPrepared(CLMediaPlayerWrapper mp);
    }

    public interface OnCompletionListener
    {
        void onCompletion(CLMediaPlayerWrapper mp);
    }

    public interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent);
    }

    public interface OnSeekCompleteListener
    {
        void onSeekComplete(CLMediaPlayerWrapper mp);
    }

    public interface OnVideoSizeChangedListener
    {
        void onVideoSizeChanged(CLMediaPlayerWrapper mp, int width, int height);
    }

    public interface OnErrorListener
    {
        /**
         * The return value is passed back to the engine as its own onError result.
         */
        boolean onError(CLMediaPlayerWrapper mp, int what, int extra);
    }

    public interface OnInfoListener
    {
        boolean onInfo(CLMediaPlayerWrapper mp, int what, int extra);
    }
}
