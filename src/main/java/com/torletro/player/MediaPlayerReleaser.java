/*
 * Releases one playback engine when run and writes begin and done lines to both the player's debug
 * log and the system log; the wrapper's hash code pairs the two system log lines.
 */
package com.torletro.player;

import android.util.Log;

import com.torletro.media.CLMediaPlayerWrapper;

final class MediaPlayerReleaser implements Runnable {
    final VideoPlayer owner;

    private CLMediaPlayerWrapper mediaPlayer;

    public MediaPlayerReleaser(VideoPlayer owner, CLMediaPlayerWrapper mediaPlayer) {
        this.owner = owner;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final void run() {
        if (this.mediaPlayer != null) {
            int code = this.mediaPlayer.hashCode();
            VideoPlayer.logDebug(owner, "releaseMediaPlayer begin");
            Log.v("VideoPlayer", "releaseMediaPlayer [" + code + "] release begin");
            this.mediaPlayer.releasePlaybackEngine();
            Log.v("VideoPlayer", "releaseMediaPlayer [" + code + "] release done");
            VideoPlayer.logDebug(owner, "releaseMediaPlayer done ========================");
            // Clearing the reference makes a second run do nothing.
            this.mediaPlayer = null;
        }
    }
}
