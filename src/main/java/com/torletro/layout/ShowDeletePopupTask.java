/*
 * Builds the delete confirmation popup on first use and stores it on the controller for reuse. Its
 * item and cancel buttons and its dismiss handler are wired to the controller's shared listeners.
 * Each run then shows the popup at the bottom-left of the activity root, raised by the player view
 * height minus the delete button's window y. Nothing happens while the controller has no player
 * view.
 */
package com.torletro.layout;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/** Show delete confirm popup window */
final class ShowDeletePopupTask implements Runnable {
	ShowDeletePopupTask(PhotoPlayerController controller) {
		owner = controller;
	}
	final private PhotoPlayerController owner;

	@Override
	public final void run() {
		if (owner.playerView != null) {
			if (owner.deletePopup == null) {
				LayoutInflater inflater = (LayoutInflater) owner.mHufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.popup_photo_delete, null, false);
				popupView.findViewById(R.id.btn_delete_item).setOnClickListener(owner.deleteConfirmListener);
				popupView.findViewById(R.id.btn_delete_cancel).setOnClickListener(owner.deleteCancelListener);

				// Creating the PopupWindow
				PopupWindow p = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
				p.setBackgroundDrawable(new BitmapDrawable(owner.mHufHost.getResources()));
				p.setOutsideTouchable(true);
				p.setOnDismissListener(owner.deletePopupDismissListener);
				owner.deletePopup = p;
			}

			final View deleteButton = owner.playerView.findViewById(R.id.btnDelete);
			final int[] location = new int[2];
			deleteButton.getLocationInWindow(location);
			location[0] = 0;
			// Converts the button's top y into a distance from the bottom, e.g. an 800-px-tall
			// player view with the button at y 720 gives 80.
			location[1] = owner.playerView.getHeight() - location[1];

			View rootView = owner.mHufHost.findViewById(R.id.activity_main);
			owner.deletePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.LEFT, location[0], location[1]);
		}
	}
}
