/*
 * Forwards a click on the auto-balance button of the enhance popup to the script function
 * onAutoBalanceButtonClick through the owning controller's HufHost, passing no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class AutoBalanceClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	AutoBalanceClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onAutoBalanceButtonClick", null);
	}
}
