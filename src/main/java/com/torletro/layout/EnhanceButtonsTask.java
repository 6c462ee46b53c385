/*
 * Runs on the UI thread to copy the controller's reset, save and save-as flags onto the enhance
 * popup's three buttons. Each button is enabled or disabled, and its label is coloured black when
 * enabled or gray when not. The controller posts this task whenever one of the flags changes.
 * Until the popup exists, the task does nothing, because createPhotoEnhancePopup applies the flags
 * when it builds the popup.
 */
package com.torletro.layout;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.SingleLineTextView;

final class EnhanceButtonsTask implements Runnable {
	final private PhotoPlayerController owner;

	EnhanceButtonsTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.photoEnhancePopup != null) {
			// Each label colour here follows its own button's flag.
			View popup = owner.photoEnhancePopup.getContentView();
			((LinearLayout) popup.findViewById(R.id.btnReset)).setEnabled(owner.resetEnabled);
			((LinearLayout) popup.findViewById(R.id.btnSave)).setEnabled(owner.saveEnabled);
			((LinearLayout) popup.findViewById(R.id.btnSaveAs)).setEnabled(owner.saveAsEnabled);
			if (owner.saveAsEnabled)
				((SingleLineTextView) popup.findViewById(R.id.btnSaveAsText)).setTextColor(Color.BLACK);
			else
				((SingleLineTextView) popup.findViewById(R.id.btnSaveAsText)).setTextColor(Color.GRAY);
			if (owner.resetEnabled)
				((SingleLineTextView) popup.findViewById(R.id.btnResetText)).setTextColor(Color.BLACK);
			else
				((SingleLineTextView) popup.findViewById(R.id.btnResetText)).setTextColor(Color.GRAY);
			if (owner.saveEnabled)
				((SingleLineTextView) popup.findViewById(R.id.btnSaveText)).setTextColor(Color.BLACK);
			else
				((SingleLineTextView) popup.findViewById(R.id.btnSaveText)).setTextColor(Color.GRAY);
		}
	}
}
