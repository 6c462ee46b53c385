package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain holder read directly by the click listeners. Dialogs are neither cancelable nor dismissed
 * on click unless these flags are set.
 */
public final class HufDialogBuilder {
	String message;
	String title;
	String positiveLabel;
	DialogInterface.OnClickListener positiveListener;
	String negativeLabel;
	DialogInterface.OnClickListener negativeListener;
	Context context;

	boolean cancelable = false;
	boolean dismissOnClick = false;

	public HufDialogBuilder(Context context) {
		this.context = context;
	}
}
