/*
 * Runs 300 ms after a lone tap. It closes the enhance popup if shown, otherwise the delete popup,
 * otherwise it passes the inverse of the top bar's shown state to showHideControlBar. Then it
 * clears tapPending so the next tap starts a new wait.
 */
package com.torletro.layout;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.ControlBar;

final class SingleTapTask implements Runnable {
	final private PhotoPlayerController owner;

	SingleTapTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.isPhotoEhancePopupShowed())
			owner.showHidePhotoEnhancePopup(false);
		else if (owner.isDeletePopupShowing())
			owner.showHideDeletePopup(false);
		else {
			boolean visible = !((ControlBar) owner.playerView.findViewById(R.id.layerTopUI)).isBarShown();
			owner.showHideControlBar(visible);
		}

		owner.tapPending = false;
	}
}
