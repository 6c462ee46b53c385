/*
 * UI-thread task that dismisses the enhance popup if it has been created; before that, it does
 * nothing.
 */
package com.torletro.layout;

final class DismissEnhancePopupTask implements Runnable {
	final private PhotoPlayerController owner;

	DismissEnhancePopupTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.photoEnhancePopup != null)
			owner.photoEnhancePopup.dismiss();
	}
}
