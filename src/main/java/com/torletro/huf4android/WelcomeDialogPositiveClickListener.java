/*
 * Forwards a click on its view to the builder's positiveListener with the WelcomeDialog and
 * Dialog.BUTTON_POSITIVE. The listener is looked up on every click, so it must be set before the
 * first one.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.view.View;

final class WelcomeDialogPositiveClickListener implements android.view.View.OnClickListener {
	final WelcomeDialog dialog;
	final WelcomeDialogBuilder builder;
	
	WelcomeDialogPositiveClickListener(final WelcomeDialogBuilder _builder, final WelcomeDialog _dialog) {
		builder = _builder;
		dialog = _dialog;
	}
	
	@Override
	public final void onClick(View v) {
		builder.positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
	}
}
