/*
 * Sends the welcome dialog's text, read through the static WelcomeDialog.getText, to the page's
 * cancel callback and then dismisses the dialog.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class WelcomeCancelListener implements DialogInterface.OnClickListener {
  final WelcomeDialogRunnable outer;

  WelcomeCancelListener(WelcomeDialogRunnable outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
    String[] params = new String[] { WelcomeDialog.getText() };
    
    outer.outer.hufHost.CallJSFunction("huf.pal.onDlgCancelCallback", params);
    dialog.dismiss();
  }
}
