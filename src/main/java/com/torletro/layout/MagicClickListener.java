/*
 * Forwards a click on the magic button to the script function onMagicButtonClick through the
 * controller's HufHost, with no arguments.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class MagicClickListener implements View.OnClickListener {
	MagicClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	final private PhotoPlayerController owner;

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onMagicButtonClick", null);
	}
}
