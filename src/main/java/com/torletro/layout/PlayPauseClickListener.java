/*
 * Forwards a click on the play/pause button to the script function onPlayPauseButtonClick; the
 * icon changes only when setPlayPauseButton is later called.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class PlayPauseClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	PlayPauseClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onPlayPauseButtonClick", null);
	}
}
