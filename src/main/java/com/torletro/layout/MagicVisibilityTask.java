/*
 * UI-thread task that shows the magic button or makes it GONE from magicButtonVisible;
 * showMagicButton posts it after forcing the flag to false unless the photo browser page's media
 * source is Local.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.ImageButton;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class MagicVisibilityTask implements Runnable {
	private final PhotoPlayerController owner;

	MagicVisibilityTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.playerView != null) {
			ImageButton magic = (ImageButton) owner.playerView.findViewById(R.id.btnMagic);
			magic.setVisibility(owner.magicButtonVisible ? View.VISIBLE : View.GONE);
		}
	}
}
