/*
 * Click listener for the activation dialog's activate button. It checks the entered product code,
 * then either marks the product activated and notifies the callback, or reopens the dialog with an
 * error message.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.torletro.huf4android.ActivationDialog;
import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.ProductActivation;

// Referenced classes of package com.torletro.layout:
//            ActivationDialogHelper, ActivationCallback

final class ActivationDialogHelper$2
    implements android.content.DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // The cast requires the clicked dialog to be an ActivationDialog.
        String enteredText = ((ActivationDialog)dialog).getEnteredText();
        Log.d(ActivationDialogHelper.TAG, "close AD value received");
        int checkProductCode = ProductActivation.checkProductCode(enteredText);
        // A result of zero or more counts as valid. A negative result opens a new dialog with the
        // same callback and context, so the prompt repeats until a valid code is entered or the
        // user cancels.
        if(checkProductCode >= 0)
        {
            Log.d(ActivationDialogHelper.TAG, (new StringBuilder("close AD result = ")).append(checkProductCode).toString());
            ProductActivation.setActivated(true);
            callback.onActivated();
        } else
        {
            ActivationDialogHelper.showActivationDialog(context, callback, App.getResString(R.string.You_did_not_enter_a_valid_serial_number_Please_re_enter_the_number), true);
        }
    }

    final ActivationCallback callback;
    final Context context;

    ActivationDialogHelper$2(ActivationCallback callback, Context context)
    {
        this.callback = callback;
        this.context = context;
    }
}
