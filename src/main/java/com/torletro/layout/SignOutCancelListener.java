/*
 * Cancel button of the sign-out confirmation; it only hides the dialog, so the user stays signed
 * in.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogController;

final class SignOutCancelListener implements View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		dialog.hideDialog();
	}

    final DialogController dialog;
    final SignButtonListener parentListener;

    SignOutCancelListener(SignButtonListener listener, DialogController confirmDialog)
    {
        parentListener = listener;
        dialog = confirmDialog;
    }
}
