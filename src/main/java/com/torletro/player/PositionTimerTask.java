/*
 * Timer task that periodically sends the current position and total duration to the page; when the
 * player reads 0 during steady playback, it substitutes an estimate.
 */
package com.torletro.player;

import com.torletro.ads.LogHelper;
import com.torletro.huf4android.HufHost;

import java.util.TimerTask;

final class PositionTimerTask
		extends TimerTask {
	final AudioPlayer player;

	PositionTimerTask(AudioPlayer owner) {
		player = owner;
	}

	@Override
	public final void run() {
		if (!player.released) {
			int i = player.getCurrentPos();
			long l = System.currentTimeMillis();
			LogHelper.logMessage("d", AudioPlayer.TAG, "onTimerNotifiyPlayingPos(): currentTime = " + l);
			// When the player reports 0 while playing, estimate the position from elapsed time.
			if ((player.status == "Playing") && (!player.buffering) && (!player.seeking) && (i == 0)) {
				LogHelper.logMessage("d", AudioPlayer.TAG, "onTimerNotifiyPlayingPos(): tempPosition==0 mPreviousTime = " + player.lastTimeMillis);
				// Example: a last position of 3000 ms taken at 10000 ms, with the time now at
				// 10500 ms, gives 3500, capped at the total duration.
				i = player.lastPosition + (int) (l - player.lastTimeMillis);
				if (player.getTotalDuration() < i) {
					i = player.getTotalDuration();
				}
			}
			// Saved on every tick, estimated or not, so the next estimate builds on this one.
			player.lastTimeMillis = l;
			player.lastPosition = i;
			String[] arrayOfString = new String[2];
			arrayOfString[0] = String.valueOf(player.lastPosition);
			arrayOfString[1] = String.valueOf(player.getTotalDuration());
			HufHost.callJSFunction(player.host, "huf.pal.AudioPlayer.onTimerNotifiyPlayingPos", arrayOfString);
		}
	}
}
