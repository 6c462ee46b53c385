/*
 * Forwards a click on its view to the builder's negativeListener with the WelcomeDialog and
 * Dialog.BUTTON_NEGATIVE. The listener is looked up on every click, so it must be set before the
 * first one.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.view.View;

final class WelcomeDialogNegativeClickListener implements android.view.View.OnClickListener {
	final WelcomeDialog dialog;
	final WelcomeDialogBuilder builder;
	
	WelcomeDialogNegativeClickListener(final WelcomeDialogBuilder _builder, final WelcomeDialog _dialog) {
		builder = _builder;
		dialog = _dialog;
	}
	
	@Override
	public final void onClick(View v) {
		builder.negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
	}
}
