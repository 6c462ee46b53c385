/*
 * Runnable wrapper around the controller's fitPhotoToScreen; rotatePhoto passes one as the
 * completion callback of its rotation animation.
 */
package com.torletro.layout;

final class FitPhotoToScreenTask implements Runnable {
	final private PhotoPlayerController owner;

	FitPhotoToScreenTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		owner.fitPhotoToScreen();
	}
}
