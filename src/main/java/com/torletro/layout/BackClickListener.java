/*
 * Forwards a click on the top back button to the script function onBackButtonClick through the
 * owning controller's HufHost, passing no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class BackClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	BackClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onBackButtonClick", null);
	}
}
