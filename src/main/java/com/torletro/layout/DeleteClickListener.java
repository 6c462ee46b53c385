/*
 * Forwards a click on the player's delete button to the script function onDeleteButtonClick, which
 * decides whether the confirmation popup is shown.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class DeleteClickListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	DeleteClickListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		HufHost.callJSFunction(owner.mHufHost, "huf.PhotoPlayerController.onDeleteButtonClick", null);
	}
}
