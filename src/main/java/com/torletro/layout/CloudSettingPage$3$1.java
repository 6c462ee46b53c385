package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogController;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage, CloudSettingPage$3

final class CloudSettingPage$3$1 implements View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		// The dialog is hidden before sign-out starts. The sign-out callback then pops the page
		// and cancels transfers.
		dialog.hideDialog();
        CloudSettingPage.signOut(parentListener.outerPage);
	}

    final DialogController dialog;
    final CloudSettingPage$3 parentListener;

    CloudSettingPage$3$1(CloudSettingPage$3 listener, DialogController dialogcontroller)
    {
        parentListener = listener;
        dialog = dialogcontroller;
    }
}
