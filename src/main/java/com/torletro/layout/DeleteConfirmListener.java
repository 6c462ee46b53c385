/*
 * Forwards a click on the confirm button of the delete popup to the script function
 * onDeleteConfirmClick through the controller's HufHost.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class DeleteConfirmListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	DeleteConfirmListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onDeleteConfirmClick", null);
	}
}
