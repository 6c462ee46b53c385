/*
 * UI-thread task that copies the controller's magicButtonEnabled flag onto the magic button;
 * enableMagicButton posts it only on a change, and it does nothing while there is no player view.
 */
package com.torletro.layout;

import android.widget.ImageButton;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class MagicEnabledTask implements Runnable {
	final private PhotoPlayerController owner;

	MagicEnabledTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.playerView != null) {
			final ImageButton magic = (ImageButton) owner.playerView.findViewById(R.id.btnMagic);
			magic.setEnabled(owner.magicButtonEnabled);
		}
	}
}
