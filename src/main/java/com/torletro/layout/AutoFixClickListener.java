/*
 * Forwards a click on the auto-fix button of the enhance popup to the script function
 * onAutoFixButtonClick through the controller's HufHost, with no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class AutoFixClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	AutoFixClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onAutoFixButtonClick", null);
	}
}
