/*
 * Wraps a platform MediaPlayer behind ICLPlayer and forwards most calls unchanged, adding guards
 * by API level. Its own logic ties a SurfaceHolder to the player's display. updateDisplay
 * registers this object as the holder's callback and attaches the display as soon as the surface
 * is usable. surfaceCreated attaches it later if the surface was not ready yet. prepareAsync is
 * deferred until the display is attached, and the deferred call is issued from onSurfaceAvailable.
 * prepare() refuses to run while a holder is set but not attached. release() clears all of this
 * state and unregisters the callback before releasing the player.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

class MediaPlayerAdaptor implements SurfaceHolder.Callback, ICLPlayer {
    private static final String TAG = "MediaPlayerAdaptor";
    /**
     * Owned by this adaptor: release() releases it.
     */
    private final MediaPlayer   mPlayerInst;
    private SurfaceHolder       mSurfaceHolder;
    /**
     * Kept so updateDisplay can also accept the view's own report that its surface was created.
     */
    private CLVideoView         mVideoView;
    /**
     * True once mPlayerInst.setDisplay has been called for the current holder. It is cleared on a
     * holder change, on surface destruction and on release.
     */
    private boolean             mDisplaySet;
    /**
     * Set when prepareAsync had to wait for a surface. onSurfaceAvailable clears it and issues the
     * real call.
     */
    private boolean             mPrepareScheduled;
    /**
     * Once the surface is destroyed this stays true until release. It makes a later reattach log a
     * warning.
     */
    private boolean             mSurfaceDestroyed;

    public MediaPlayerAdaptor(MediaPlayer inst) {
        this.mPlayerInst = inst;
    }

    @Override
    @Deprecated
    public void setDisplay(SurfaceHolder surfaceHolder) {
        updateDisplay(surfaceHolder);
    }

    @Override
    @Deprecated
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setSurface(Surface surface) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateDisplay(null);
            this.mPlayerInst.setSurface(surface);
        }
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
        InternalCLVideoView icvv = videoView.asInternals();
        icvv.setRenderMode(CLVideoView.RenderMode.NATIVE);
        this.mVideoView = videoView;
        this.updateDisplay(icvv.getSurfaceHolder());
    }

    private void updateDisplay(SurfaceHolder newVal) {
        // Setting the same holder again does nothing, so the callback is not registered twice and
        // an attached display is not reset.
        if (mSurfaceHolder != newVal) {
            if (mSurfaceHolder != null) {
                mSurfaceHolder.removeCallback(this);
            }

            mSurfaceHolder = newVal;
            mDisplaySet = false;
            if (mSurfaceHolder != null) {
                mSurfaceHolder.addCallback(this);
                // Attaches at once if the surface is already usable; otherwise surfaceCreated does
                // it later.
                updateDisplay();
            }
        }
    }

    /**
     * Expects mSurfaceHolder to be non-null. Every caller checks this first. Returns whether the
     * display is attached after the attempt.
     */
    private boolean updateDisplay() {
        if (!mDisplaySet) {
            Surface surface = mSurfaceHolder.getSurface();
            if (surface != null && (surface.isValid() || (mVideoView != null && mVideoView.asInternals().isSurfaceCreated()))) {
                onSurfaceAvailable(mSurfaceHolder);
            }
        }
        return mDisplaySet;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setVideoScalingMode(int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayerInst.setVideoScalingMode(mode);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayerInst.setDataSource(context, uri);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // Below API 14 nothing is forwarded, so the data source is not set and the headers are
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mPlayerInst.setDataSource(context, uri, headers);
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayerInst.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mPlayerInst.setDataSource(fd);
    }

    @Override
    public void start() {
        mPlayerInst.start();
    }

    @Override
    public void stop() {
        mPlayerInst.stop();
    }

    @Override
    public void pause() {
        mPlayerInst.pause();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mPlayerInst.setWakeMode(context, mode);
    }

    /**
     * Clearing mPrepareScheduled and removing the callback keeps a later surfaceCreated from
     * calling setDisplay or prepareAsync on the released player.
     */
    @Override
    public void release() {
        mDisplaySet = false;
        mPrepareScheduled = false;
        mSurfaceDestroyed = false;

        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
            mSurfaceHolder = null;
        }

        mPlayerInst.release();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayerInst.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void prepare() throws IOException {
        // The display check comes first, so a missing surface is reported even when an async
        // prepare is also pending.
        if (mSurfaceHolder != null && !updateDisplay()) {
            throw new IllegalStateException("SurfaceHolder/CLVideoView was set but the surface is still unavailable. Use prepareAsync() to get rid of this!");
        }

        if (mPrepareScheduled) {
            throw new IllegalStateException("prepareAsync() was called and it is working in progress.");
        }

        mPlayerInst.prepare();
    }

    /**
     * If a holder is set but its surface is not usable yet, the call is recorded and made later
     * from onSurfaceAvailable. A second call while one is waiting is ignored.
     */
    @Override
    public void prepareAsync() {
        Log.v(TAG, "prepareAsync");
        if (mPrepareScheduled) {
            Log.w(TAG, "prepareAsync() has been scheduled, ignoring ...");
            return;
        }

        if (mSurfaceHolder != null && !updateDisplay()) {
            Log.w(TAG, "Surface is still unavailable, will call prepareAsync() later.");
            mPrepareScheduled = true;
            return;
        }

        mPlayerInst.prepareAsync();
    }

    @Override
    public int getVideoWidth() {
        return mPlayerInst.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayerInst.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mPlayerInst.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        mPlayerInst.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mPlayerInst.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayerInst.getDuration();
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mPlayerInst.setAudioStreamType(streamType);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        // Returns null below API 16.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mPlayerInst.getTrackInfo() : null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void selectTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayerInst.selectTrack(index);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void deselectTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayerInst.deselectTrack(index);
        }
    }

    //
    // Event listeners
    //

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPlayerInst.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mPlayerInst.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mPlayerInst.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mPlayerInst.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mPlayerInst.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mPlayerInst.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mPlayerInst.setOnInfoListener(listener);
    }

    //
    // SurfaceHolder.Callback
    //

    private void onSurfaceAvailable(SurfaceHolder holder) {
        if (!mDisplaySet) {
            if(mSurfaceDestroyed) {
                Log.w(TAG, "The surface was destroyed, the behavior of this situation is varying in different devices/platforms.\nTo get best compatibility, release this MediaPlayer instance and create a new one.");
            }
            mPlayerInst.setDisplay(holder);
            mDisplaySet = true;
        }

        // A deferred prepareAsync is issued here even when the display was already set.
        if (mPrepareScheduled) {
            Log.d(TAG, "Got surface, calling prepareAsync().");
            mPrepareScheduled = false;
            mPlayerInst.prepareAsync();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
        onSurfaceAvailable(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed");
        // The state changes only if a display had been attached, so a later surfaceCreated calls
        // setDisplay again.
        if (mDisplaySet) {
            mSurfaceDestroyed = true;
            mDisplaySet = false;
        }
    }
}
