/*
 * OK button of the sign-out confirmation. It hides the dialog, then signs out through the page
 * that owns the parent sign button listener.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogController;

final class SignOutConfirmListener implements View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		dialog.hideDialog();
        CloudSettingPage.signOut(parentListener.outerPage);
	}

    final DialogController dialog;
    final SignButtonListener parentListener;

    SignOutConfirmListener(SignButtonListener listener, DialogController confirmDialog)
    {
        parentListener = listener;
        dialog = confirmDialog;
    }
}
