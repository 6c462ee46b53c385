/*
 * UI-thread task that sets the view captured at construction to VISIBLE or GONE from the flag
 * captured then, so later changes do not affect a posted task.
 */
package com.torletro.layout;

import android.view.View;

final class SetViewVisibilityTask implements Runnable {
	final private View view;
	final private PhotoPlayerController owner;
	final private boolean visible;

	SetViewVisibilityTask(PhotoPlayerController controller, View view, boolean bVisible) {
		owner = controller;
		this.view = view;
		visible = bVisible;
	}

	@Override
	public final void run() {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
