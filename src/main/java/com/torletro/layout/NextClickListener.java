/*
 * On a click of the next button, first calls showHideControlBar(true) on the controller, then
 * invokes the script function onNextButtonClick with no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class NextClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	NextClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View v) {
		owner.showHideControlBar(true);
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onNextButtonClick", null);
	}
}
