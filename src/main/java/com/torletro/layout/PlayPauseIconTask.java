/*
 * UI-thread task that sets the play/pause button image from the controller's playState: the play
 * drawable when it equals "Stop" exactly, the pause drawable for any other value; skipped without
 * a player view.
 */
package com.torletro.layout;

import android.widget.ImageButton;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class PlayPauseIconTask implements Runnable {
	private final PhotoPlayerController owner;

	PlayPauseIconTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.playerView != null) {
			int resourceId = (owner.playState.compareTo("Stop") == 0) ? R.drawable.state_controller_play : R.drawable.state_controller_pause;
			ImageButton playPause = (ImageButton) owner.playerView.findViewById(R.id.btnPlayPause);
			playPause.setImageResource(resourceId);
		}
	}
}
