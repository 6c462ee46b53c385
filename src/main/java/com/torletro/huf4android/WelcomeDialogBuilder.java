/*
 * Holds the settings for a WelcomeDialog as plain fields that the click listeners read at click
 * time. The constructor sets only the context, and cancelable and dismissOnClick start out false.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

public final class WelcomeDialogBuilder {
	String message;
	String title;
	String positiveButtonText;
	DialogInterface.OnClickListener positiveListener;
	String negativeButtonText;
	DialogInterface.OnClickListener negativeListener;
	Context context;
	boolean highlightMessage;
	boolean showLink;

	boolean cancelable = false;
	boolean dismissOnClick = false;

	public WelcomeDialogBuilder(Context context) {
		this.context = context;
	}
}
