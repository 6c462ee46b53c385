/*
 * Forwards a click on the auto-lighting button of the enhance popup to the script function
 * onAutoLightingButtonClick through the owning controller's HufHost, with no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class AutoLightingClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	AutoLightingClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onAutoLightingButtonClick", null);
	}
}
