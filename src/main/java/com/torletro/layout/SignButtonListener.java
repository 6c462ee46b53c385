/*
 * Click listener for the sign button. If the button shows the sign-out label, it asks for
 * confirmation; otherwise it starts sign-in.
 */
package com.torletro.layout;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.widget.DialogController;

final class SignButtonListener implements View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		if(((Button)view).getText().toString().equals(label))
		{
			final DialogController dialog;
			// The dialog controller comes from the host's HUFPALWIDGET JavaScript interface. OK
			// signs out, and Cancel only hides the dialog.
			dialog = (DialogController)outerPage.mHufHost.getJavaScriptInterface("HUFPALWIDGET");
			dialog.showBlockDialog(resources.getString(R.string.PowerDVD_Android), resources.getString(R.string.Confirm_sign_out),
					resources.getString(R.string.OK), new SignOutConfirmListener(this, dialog),
					resources.getString(R.string.Cancel), new SignOutCancelListener(this, dialog));
		} else
		{
			outerPage.cloudService.signIn(outerPage.mHufHost);
		}
	}

    final CloudSettingPage outerPage;
    /**
     * Sign-out text captured when the listener is built and compared with the button's current
     * text on each click.
     */
    final String label;
    final Resources resources;

    SignButtonListener(CloudSettingPage page, String signOutLabel, Resources res)
    {
        outerPage = page;
        label = signOutLabel;
        resources = res;
    }
}
