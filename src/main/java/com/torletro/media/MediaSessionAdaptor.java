/*
 * Abstract ICLPlayer base that routes every setDataSource overload into one abstract
 * setDataSource(DataSource) and delivers player events to MediaPlayer-style listeners. The
 * listener setters only store references. Events arrive as Messages on mHandler, whose `what`
 * codes handleMessage maps to the matching listener. Because the Handler is bound to the Looper
 * current at construction, listeners run on that thread. Each listener receives null where a
 * MediaPlayer would be.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.Map;

abstract class MediaSessionAdaptor implements Handler.Callback, ICLPlayer {
    private static final String TAG = "MediaSessionAdaptor";
    //
    // Event listeners
    //
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Subclasses send event messages here; msg.what picks the event, and arg1 and arg2 carry its
     * values.
     */
    protected final Handler mHandler;

    public MediaSessionAdaptor() {
        // Bound to the constructing thread's Looper, so every listener callback runs on that
        // thread.
        mHandler = new Handler(Looper.myLooper(), this);
    }

    //
    // ICLPlayer implementation
    //

    @Override
    public final void setDataSource(Context context, Uri uri) {
        // These overloads are final and all build a DataSource, so subclasses handle only the
        // abstract setDataSource(DataSource).
        setDataSource(context, uri, null);
    }

    @Override
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        setDataSource(new DataSource(context, uri, headers));
    }

    @Override
    public final void setDataSource(String path) {
        setDataSource(new DataSource(path));
    }

    @Override
    public final void setDataSource(FileDescriptor fd) {
        setDataSource(new DataSource(fd));
    }

    protected abstract void setDataSource(DataSource source);

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    //
    // Handler.Callback implementation
    //

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for each known code, even when no listener is set. An unknown code returns
        // false, so the Handler falls back to its own handleMessage.
        boolean ret = false;
        switch (msg.what) {
            case 1: { // MEDIA_PREPARED
                if (mOnPreparedListener != null) {
                    Log.d(TAG, ">>>MEDIA_PREPARED");
                    // The MediaPlayer argument is null, so listeners must not use it.
                    mOnPreparedListener.onPrepared(null);
                }
                ret = true;
                break;
            }

            case 2: { // MEDIA_PLAYBACK_COMPLETE
                if (mOnCompletionListener != null) {
                    Log.d(TAG, ">>>MEDIA_PLAYBACK_COMPLETE");
                    mOnCompletionListener.onCompletion(null);
                }
                ret = true;
                break;
            }

            case 3: { // MEDIA_BUFFERING_UPDATE
                // arg1 is the buffered percentage, logged even when no listener is set.
                Log.i(TAG, ">>>MEDIA_BUFFERING_UPDATE >>>>> " + msg.arg1 + '%');
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(null, msg.arg1);
                }
                ret = true;
                break;
            }

            case 4: { // MEDIA_SEEK_COMPLETE
                if (mOnSeekCompleteListener != null) {
                    Log.d(TAG, ">>>MEDIA_SEEK_COMPLETE");
                    mOnSeekCompleteListener.onSeekComplete(null);
                }
                ret = true;
                break;
            }

            case 5: { // MEDIA_SET_VIDEO_SIZE
                if (mOnVideoSizeChangedListener != null) {
                    Log.d(TAG, ">>>MEDIA_SET_VIDEO_SIZE");
                    // arg1 and arg2 are passed as the new video width and height.
                    mOnVideoSizeChangedListener.onVideoSizeChanged(null, msg.arg1, msg.arg2);
                }
                ret = true;
                break;
            }

            case 100: { // MEDIA_ERROR
                Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                if (mOnErrorListener != null) {
                    // The listener's return value says whether it handled the error.
                    ret = mOnErrorListener.onError(null, msg.arg1, msg.arg2);
                }
                // If the error was not handled, or no error listener is set, playback is reported
                // as complete. For example, onError returning false leads to onCompletion.
                if (mOnCompletionListener != null && !ret) {
                    mOnCompletionListener.onCompletion(null);
                }
                ret = true;
                break;
            }

            case 200: { // MEDIA_INFO
                Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(null, msg.arg1, msg.arg2);
                }
                ret = true;
                break;
            }

            default:
                Log.e(TAG, "Unknown message type " + msg.what);
                break;
        }

        return ret;
    }
}
