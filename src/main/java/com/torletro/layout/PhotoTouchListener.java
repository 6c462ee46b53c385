/*
 * Feeds every touch event of the photo area to the gesture detector first. Unless a gesture is
 * active, it then routes down, move and up events to the controller's touch handlers and ignores
 * other actions. It consumes every event.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

final class PhotoTouchListener implements View.OnTouchListener {
	final private PhotoPlayerController owner;

	PhotoTouchListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		owner.gestureDetector.handleTouch(event);
		if (!owner.gestureActive) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				owner.onPhotoDisplayTouchStart(event.getX(), event.getY());
				break;
				case MotionEvent.ACTION_UP:
				owner.onPhotoDisplayTouchEnd(event.getX(), event.getY());
				break;
				case MotionEvent.ACTION_MOVE:
				owner.onPhotoDisplayTouchMove(event.getX(), event.getY());
				break;
			}
		}
		return true;
	}
}
