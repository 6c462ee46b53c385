/*
 * Stand-in for the product's DVD playback engine (DVDSession, native DVD navigation), which can't
 * be had here. It reports no disc: prepare() throws and prepareAsync() ends in MEDIA_ERROR.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

import java.io.IOException;

final class DVDSession extends MediaSessionAdaptor {
    /** MEDIA_ERROR with MEDIA_ERROR_IO: no disc could be read. */
    private static final int MEDIA_ERROR = 100;

    @Override
    protected void setDataSource(DataSource source) {
    }

    CLTimedTextRenderer getTimedTextRenderer() {
        return null;
    }

    @Override
    public void prepare() throws IOException {
        throw new IOException("No DVD disc");
    }

    @Override
    public void prepareAsync() {
        mHandler.sendMessage(mHandler.obtainMessage(MEDIA_ERROR, MediaPlayer.MEDIA_ERROR_IO, 0));
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setVideoView(CLVideoView videoView) {
    }

    @Override
    public void setVideoScalingMode(int mode) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        return new MediaPlayer.TrackInfo[0];
    }

    @Override
    public void selectTrack(int index) {
    }

    @Override
    public void deselectTrack(int index) {
    }
}
