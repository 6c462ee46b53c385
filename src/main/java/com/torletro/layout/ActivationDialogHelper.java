/*
 * Builds and shows the product activation dialog, connecting its cancel and activate buttons to
 * the two numbered listener classes.
 */
package com.torletro.layout;

import android.content.Context;

import com.torletro.huf4android.ActivationDialogBuilder;

public class ActivationDialogHelper
{

    public ActivationDialogHelper()
    {
    }

	protected static void showActivationDialog(Context mHufHost, ActivationCallback callback, String msg, boolean msgIsError) {
		// A null context makes the call do nothing, while a null callback with a non-null context
		// throws IllegalArgumentException.
		if (mHufHost != null) {
			if (callback != null) {
				ActivationDialogBuilder builder = new ActivationDialogBuilder(mHufHost);
				Boolean isError = Boolean.valueOf(msgIsError);
				builder.message = msg;
				builder.messageIsError = isError;
				// The activate listener keeps the context so it can reopen the dialog after a bad
				// code.
				builder.cancelListener = new ActivationDialogHelper$1(callback);
				builder.activateListener = new ActivationDialogHelper$2(callback, mHufHost);
				builder.create().show();
			}
			else {
				throw new IllegalArgumentException("Argument is missed");
			}
		}
	}
	
	/**
	 * Log tag that the activate listener also uses.
	 */
	static final String TAG=ActivationDialogHelper.class.getSimpleName();
	

}
