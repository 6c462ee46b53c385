/*
 * However the delete popup closes, this reuses the controller's cancel handler, so the control
 * bars end up as they do after Cancel.
 */
package com.torletro.layout;

import android.widget.PopupWindow;

final class DeletePopupDismissListener implements PopupWindow.OnDismissListener {
	final private PhotoPlayerController owner;

	DeletePopupDismissListener(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void onDismiss() {
		owner.deleteCancelListener.onClick(null);
	}
}
