/*
 * Creates the enhance popup through the controller on first use, even with no player view. When a
 * player view exists, shows the popup centred horizontally at the bottom of the activity root. It
 * is raised by the player view height minus the magic button's window y, so it sits just above
 * that button.
 */
package com.torletro.layout;

import android.view.Gravity;
import android.view.View;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class ShowEnhancePopupTask implements Runnable {
	final private PhotoPlayerController owner;

	ShowEnhancePopupTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.photoEnhancePopup == null)
			owner.photoEnhancePopup = owner.createPhotoEnhancePopup();

		if (owner.playerView != null) {
			final View enhanceButton = owner.playerView.findViewById(R.id.btnMagic);
			final int[] location = new int[2];
			enhanceButton.getLocationInWindow(location);
			location[0] = 0;
			location[1] = owner.playerView.getHeight() - location[1];
			View rootView = owner.mHufHost.findViewById(R.id.activity_main);
			owner.photoEnhancePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, location[0], location[1]);
		}
	}
}
