/*
 * Forwards a click on the reset button of the enhance popup to the script function
 * onResetButtonClick through the controller's HufHost.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class ResetClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	ResetClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onResetButtonClick", null);
	}
}
