/*
 * Closes the delete confirmation popup and passes false to both control bars; the delete popup's
 * dismiss listener also routes through this handler.
 */
package com.torletro.layout;

import android.view.View;

final class DeleteCancelListener implements View.OnClickListener {
	final private PhotoPlayerController owner;

	DeleteCancelListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onClick(View view) {
		owner.showHideDeletePopup(false);
		owner.setControlBarVisible(false);
	}
}
