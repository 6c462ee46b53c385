/*
 * UI-thread task that shows the loading layer while the controller's loading flag is set and makes
 * it GONE otherwise; showHideLoading posts it only when the flag changes.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class LoadingUpdater implements Runnable {
	private final PhotoPlayerController owner;

	LoadingUpdater(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		if (owner.playerView != null) {
			View layerLoading = owner.playerView.findViewById(R.id.layerLoading);
			layerLoading.setVisibility(owner.loading ? View.VISIBLE : View.GONE);
		}
	}
}
