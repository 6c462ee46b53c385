/*
 * When the enhance popup closes, notifies the script side through
 * onPhotoEhancePopupDismissListener, then calls showHideControlBar(true), which passes false to
 * setAnimatedVisible on both bars.
 */
package com.torletro.layout;

import android.widget.PopupWindow;

import com.torletro.huf4android.HufHost;

final class EnhancePopupDismissListener implements PopupWindow.OnDismissListener {
	final private PhotoPlayerController owner;

	EnhancePopupDismissListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onDismiss() {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onPhotoEhancePopupDismissListener", null);
		owner.showHideControlBar(true);
	}
}
