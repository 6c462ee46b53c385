/*
 * Forwards a click on its view to the negativeListener of ProgressDialogSettings with
 * BUTTON_NEGATIVE. The dialog passed is the shared MessageDialog.instance, not a dialog held here.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class ProgressDialogNegativeClickListener implements View.OnClickListener
{
    final ProgressDialogSettings builder;

    ProgressDialogNegativeClickListener(ProgressDialogSettings builder)
    {
        this.builder = builder;
    }

    @Override
    public final void onClick(View v)
    {
        // MessageDialog.instance is read at click time, so whichever instance is current then is
        // the one reported.
        builder.negativeListener.onClick(MessageDialog.instance, DialogInterface.BUTTON_NEGATIVE);
    }
}
