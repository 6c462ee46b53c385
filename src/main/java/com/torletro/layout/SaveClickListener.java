/*
 * Forwards a click on the save button of the enhance popup to the script function
 * onSaveButtonClick through the controller's HufHost.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class SaveClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	SaveClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onSaveButtonClick", null);
	}
}
