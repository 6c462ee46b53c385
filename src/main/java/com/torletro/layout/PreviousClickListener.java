/*
 * On a click of the previous button, calls showHideControlBar(true) on the controller, then
 * invokes the script function onPreviousButtonClick with no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class PreviousClickListener implements View.OnClickListener {
	PreviousClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	final private PhotoPlayerController owner;

	@Override
	public final void onClick(View view) {
		owner.showHideControlBar(true);
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onPreviousButtonClick", null);
	}
}
