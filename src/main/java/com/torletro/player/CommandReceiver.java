/*
 * Pauses the player when a music service command broadcast asks for a pause, skipping one
 * broadcast for each ignoreNextPause call.
 */
package com.torletro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class CommandReceiver
		extends BroadcastReceiver {
	final AudioPlayer player;
	// Number of upcoming broadcasts to skip, as they were sent by this player itself.
	private int ignoredPauses = 0;

	public CommandReceiver(AudioPlayer player) {
		this.player = player;
		ignoredPauses = 0;
	}

	public final void ignoreNextPause() {
		ignoredPauses += 1;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d(AudioPlayer.TAG, "onReceive(com.android.music.musicservicecommand) command  = " + intent.getStringExtra("command"));
		// Example: after two ignoreNextPause calls, the next two broadcasts are skipped whatever
		// their command, and a third pause command pauses.
		if (ignoredPauses > 0) {
			ignoredPauses -= 1;
		} else if ((intent.getStringExtra("command") != null) && (intent.getStringExtra("command").equals("pause"))) {
			player.pause();
		}
	}
}
