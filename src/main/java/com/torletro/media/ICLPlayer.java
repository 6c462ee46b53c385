/*
 * Declares the calls CLMediaPlayerWrapper makes on an engine, in MediaPlayer's shape: setting the
 * source, preparing, transport, position, tracks and listeners. Listener setters take
 * MediaPlayer's own listener types, so every engine reports events through one set of callback
 * interfaces.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * The playback engine API that CLMediaPlayerWrapper drives: the platform player adaptor and the
 * decoding sessions implement it with MediaPlayer's calls and listener types.
 */
interface ICLPlayer {
    @Deprecated
    void setDisplay(SurfaceHolder surfaceHolder);

    @Deprecated
    void setSurface(Surface surface);

    /**
     * Takes the library's video view, as the non-deprecated alternative to setDisplay and
     * setSurface.
     */
    void setVideoView(CLVideoView videoView);

    void setVideoScalingMode(int mode);

    /**
     * The four source forms are a URI with or without headers, a path or URL string, and a file
     * descriptor.
     */
    void setDataSource(Context context, Uri uri) throws IOException;

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setDataSource(String path) throws IOException;

    void setDataSource(FileDescriptor fd) throws IOException;

    void start();

    void stop();

    void pause();

    void setWakeMode(Context context, int mode);

    void release();

    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * As with MediaPlayer, prepare blocks and can throw, while prepareAsync returns at once and
     * reports through the listeners.
     */
    void prepare() throws IOException;

    void prepareAsync();

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    /**
     * Positions and durations here are in milliseconds.
     */
    void seekTo(int msec);

    int getCurrentPosition();

    int getDuration();

    void setAudioStreamType(int streamType);

    MediaPlayer.TrackInfo[] getTrackInfo();

    void selectTrack(int index);

    void deselectTrack(int index);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnInfoListener(MediaPlayer.OnInfoListener listener);
}
