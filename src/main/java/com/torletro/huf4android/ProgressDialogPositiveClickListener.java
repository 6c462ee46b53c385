/*
 * Forwards a click on its view to the positiveListener of ProgressDialogSettings with
 * BUTTON_POSITIVE. The dialog passed is the shared MessageDialog.instance, not a dialog held here.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class ProgressDialogPositiveClickListener implements View.OnClickListener
{
    final ProgressDialogSettings builder;

    ProgressDialogPositiveClickListener(ProgressDialogSettings builder)
    {
        this.builder = builder;
    }

    @Override
    public final void onClick(View v)
    {
        // MessageDialog.instance is read at click time, so whichever instance is current then is
        // the one reported.
        builder.positiveListener.onClick(MessageDialog.instance, DialogInterface.BUTTON_POSITIVE);
    }
}
