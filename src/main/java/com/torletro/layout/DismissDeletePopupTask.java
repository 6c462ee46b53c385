/*
 * UI-thread task that dismisses the delete popup only while it is showing, so posting it when the
 * popup is hidden or not yet created does nothing.
 */
package com.torletro.layout;

/** Dismiss delete confirm popup window */
final class DismissDeletePopupTask implements Runnable {
	DismissDeletePopupTask(PhotoPlayerController controller) {
		owner = controller;
	}
	final private PhotoPlayerController owner;

	@Override
	public final void run() {
		if (owner.isDeletePopupShowing())
			owner.deletePopup.dismiss();
	}
}
