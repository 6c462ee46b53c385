/*
 * Maps the gesture detector's numeric states onto the controller. 0 sets gestureActive and starts
 * a gesture, 1 reports a change, 2 clears the flag and ends the gesture, and any other value only
 * clears the flag. While the flag is set, PhotoTouchListener skips single-touch handling.
 */
package com.torletro.layout;

import com.torletro.huf4android.GestureListener;

final class PhotoGestureListener implements GestureListener {
	final private PhotoPlayerController owner;

	PhotoGestureListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onGesture(int state, float pinch, float rotation, float posx, float posy) {
		switch (state) {
			case 0:
			owner.gestureActive = true;
			owner.onPhotoDisplayGestureStart(pinch, rotation, posx, posy);
			break;
			case 1:
			owner.onPhotoDisplayGestureChange(pinch, rotation, posx, posy);
			break;
			case 2:
			owner.gestureActive = false;
			owner.onPhotoDisplayGestureEnd(pinch, rotation, posx, posy);
			break;
			default:
			owner.gestureActive = false;
		}
	}
}
