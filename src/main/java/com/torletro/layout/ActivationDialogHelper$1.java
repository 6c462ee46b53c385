/*
 * Click listener for the activation dialog's cancel button; it closes the dialog.
 */
package com.torletro.layout;

import android.content.DialogInterface;

// Referenced classes of package com.torletro.layout:
//            ActivationDialogHelper, ActivationCallback

final class ActivationDialogHelper$1
    implements android.content.DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The dialog is dismissed without checking any code or setting the activated flag.
        dialog.dismiss();
        ActivationCallback dummy = callback;
    }

    final ActivationCallback callback;

    ActivationDialogHelper$1(ActivationCallback callback)
    {
        this.callback = callback;
    }
}
