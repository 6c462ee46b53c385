/*
 * Adapts events from the engine and the subtitle driver to the wrapper's listeners, replacing the
 * MediaPlayer argument with the wrapper. Listener fields are read at event time, so a listener
 * swap takes effect on the next event. Beyond forwarding, it marks the wrapper prepared, delays
 * onPrepared while subtitles load, and restarts subtitle timing after a seek.
 */
package com.torletro.media;

import android.media.MediaPlayer;
import android.util.Log;

class CLMediaPlayerWrapperCallbacks implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, CLTimedTextDriver.OnTimedTextListener, CLTimedTextDriver.OnTimedTextLoadedListener
{
    private static final String TAG = "CLMediaPlayerWrapper";

    final CLMediaPlayerWrapper wrapper;

    CLMediaPlayerWrapperCallbacks(CLMediaPlayerWrapper wrapper)
    {
        this.wrapper = wrapper;
    }

    /**
     * Fires the onPrepared that was held back. If loading ends before the engine is prepared,
     * mPrepared is false here and onPrepared fires from onPrepared instead.
     */
    @Override
    public void onTimedTextLoaded()
    {
        if (wrapper.mOnPreparedListener != null && wrapper.mPrepared)
        {
            wrapper.mOnPreparedListener.onPrepared(wrapper);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Set even with no listener, so timed-text queries work after preparation.
        wrapper.mPrepared = true;
        if (wrapper.mOnPreparedListener != null)
        {
            // The timed text information must be loaded before calling to the application's callback.
            // So it can be queried at the callback.
            if (wrapper.mTimedTextDriver != null && wrapper.mTimedTextDriver.isLoading())
                Log.w(TAG, "Timed texts are under loading ..., postpone onPrepared() callback.");
            else
                wrapper.mOnPreparedListener.onPrepared(wrapper);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (wrapper.mOnCompletionListener != null)
            wrapper.mOnCompletionListener.onCompletion(wrapper);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        if (wrapper.mOnBufferingUpdateListener != null)
            wrapper.mOnBufferingUpdateListener.onBufferingUpdate(wrapper, percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        if (wrapper.mOnSeekCompleteListener != null)
            wrapper.mOnSeekCompleteListener.onSeekComplete(wrapper);

        if (wrapper.mTimedTextPlayer != null && !wrapper.mTimedTextDriver.getTimedTextTrackInfo().isEmpty())
        {
            Log.d(TAG, "mTimedTextDriver seek complete!");
            wrapper.mTimedTextPlayer.reset();
            // Restarts subtitles one second ahead of the engine position; for example, position
            // 30000 starts them at 31000 ms.
            wrapper.mTimedTextPlayer.start(wrapper.mMediaPlayerInst.getCurrentPosition() + 1000);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        if (wrapper.mOnVideoSizeChangedListener != null)
            wrapper.mOnVideoSizeChangedListener.onVideoSizeChanged(wrapper, width, height);
    }

    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
    {
        Log.e(TAG, "onError " + framework_err + ", " + impl_err);
        // When no listener is set this returns false, which the framework MediaPlayer treats as an
        // unhandled error and follows with completion.
        if (wrapper.mOnErrorListener != null)
            return wrapper.mOnErrorListener.onError(wrapper, framework_err, impl_err);
        else
            return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int info, int extra)
    {
        Log.i(TAG, "onInfo " + info + ", " + extra);
        if (wrapper.mOnInfoListener != null)
            return wrapper.mOnInfoListener.onInfo(wrapper, info, extra);
        else
            return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onTimedText(CLTimedText text)
    {
        if (wrapper.mOnTimedTextListener != null)
            wrapper.mOnTimedTextListener.onTimedText(text);
    }
}
