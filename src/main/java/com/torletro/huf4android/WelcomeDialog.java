/*
 * A dialog that reacts to Back only once a host activity has been set. It then optionally reports
 * the cancel to the page script and dismisses itself. First presses of Menu and Search are
 * consumed, and every other key goes to Dialog.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public final class WelcomeDialog extends Dialog {

	Button positiveButton;
	Button negativeButton;
	private Activity activity;
	private boolean callbackOnCancel;

	public WelcomeDialog(Context context) {
		super(context, R.style.Dialog);
	}

	/**
	 * Returns this so the call can be chained after construction. When cancel notification is on,
	 * the activity must be a HufHost, because onBackPressed casts it.
	 */
	public final WelcomeDialog setHostActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public static String getText() {
		return "";
	}

	public final void setNotifyOnCancel(boolean enable) {
		callbackOnCancel = enable;
	}

	@Override
	public final void onBackPressed() {
		// With no host activity, Back does nothing: the dialog is neither dismissed nor reported.
		if (activity != null) {
			if (callbackOnCancel) {
				((HufHost)activity).CallJSFunction(
					"huf.pal.onDlgCancelCallback",
					new String[] { getText() });
			}
			dismiss();
		}
	}

	// Catch MENU and SEARCH key events
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Only a first press (repeat count 0) of Menu or Search is consumed. Held-down repeats
		// fall through to Dialog.
		if( ( keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_SEARCH )
				&& event.getRepeatCount() == 0 )
			result = true;
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}

}
