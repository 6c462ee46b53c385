package com.torletro.layout;

import android.view.View;

import com.torletro.widget.DialogController;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage$3

final class CloudSettingPage$3$2 implements View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		// Cancel only hides the dialog. The sign-in state and the page stay as they are.
		dialog.hideDialog();
	}

    final DialogController dialog;
    final CloudSettingPage$3 parentListener;

    CloudSettingPage$3$2(CloudSettingPage$3 listener, DialogController dialogcontroller)
    {
        parentListener = listener;
        dialog = dialogcontroller;
    }
}
