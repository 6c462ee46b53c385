/*
 * Forwards a click on the save-as button of the enhance popup to the script function
 * onSaveAsButtonClick through the controller's HufHost.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class SaveAsClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	SaveAsClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onSaveAsButtonClick", null);
	}
}
