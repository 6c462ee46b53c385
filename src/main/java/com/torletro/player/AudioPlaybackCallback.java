/*
 * Reacts to playback events for an AudioPlayer by updating its shared flags and status and
 * forwarding events to the page. PlayerServiceConnection registers it with the music service
 * through addCallback. It is the step that turns a prepared source into actual playback, and it
 * maintains the buffering and seeking flags that the position timer relies on.
 */
package com.torletro.player;

import android.media.MediaPlayer;

import com.torletro.ads.LogHelper;
import com.torletro.wonton.DeviceProfile;

final class AudioPlaybackCallback
		extends PlaybackCallback {
	final AudioPlayer player;

	AudioPlaybackCallback(AudioPlayer owner) {
		player = owner;
	}

	@Override
	public final void onSeekComplete() {
		LogHelper.logMessage("d", AudioPlayer.TAG, "onSeekComplete ");
		// Cleared before notifying so the position timer can estimate positions again after the
		// seek.
		player.seeking = false;
		player.onSeekCompletion("onSeekComplete");
	}

	@Override
	public final void onBufferingUpdate(int paramInt) {
		LogHelper.logMessage("d", AudioPlayer.TAG, "onBufferingUpdate(): percent = " + paramInt);
		// Restarts the position notifications that seek cancelled for http sources once playback
		// reaches the sought position; startPositionTimer does nothing while a timer already runs.
		if (player.getCurrentPos() >= player.seekPosition) {
			player.startPositionTimer();
		}
		if ((DeviceProfile.isSpecialDevice()) && (player.getPlayingUri().contains("rtsp://"))) {
			player.buffering = (paramInt < 100);
		}
	}

	@Override
	public final boolean onInfo(int paramInt1, int paramInt2) {
		LogHelper.logMessage("d", AudioPlayer.TAG, "onInfo(): what = " + paramInt1 + ", extra = " + paramInt2);
		if (paramInt1 == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			player.buffering = true;
		} else if (paramInt1 == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			player.buffering = false;
		}
		return false;
	}

	@Override
	public final void onPrepared() {
		LogHelper.logMessage("d", AudioPlayer.TAG, "onPrepared()");
		player.lastPosition = 0;
		player.prepared = true;
		player.preparing = false;
		try {
			// Set by the page through setCancelPlayback while the source was preparing; the player
			// is then stopped and marked unprepared instead of being left playing.
			if (player.cancelPlayback) {
				player.cancelPositionTimer();
				player.startForeground();
				player.stopPlayer();
				player.prepared = false;
				player.setStatus("Stopped");
			} else {
				player.setStatus("Prepared to start");
				player.onPrepareNotify("onPrepared");
				player.seekTo(0);
				player.startForeground();
				// Playing must be set before startPositionTimer, because the timer is only created
				// while the status is Playing.
				player.setStatus("Playing");
				player.startPositionTimer();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			LogHelper.logMessage("e", AudioPlayer.TAG, localException.getLocalizedMessage());
			player.cancelPositionTimer();
			player.prepared = false;
			player.setStatus("Stopped");
		}
	}

	@Override
	public final boolean onError(int paramInt1, int paramInt2) {
		return player.handleError(paramInt1, paramInt2);
	}

	@Override
	public final void onCompletion() {
		LogHelper.logMessage("d", AudioPlayer.TAG, "onCompletion ");
		player.cancelPositionTimer();
		player.setStatus("Stopped");
		player.onPlayCompletion("onCompletion");
	}
}
