/*
 * Runs the caller's cancel listener, then dismisses the dialog when one is given; it is only
 * created when a cancel listener exists, so the call is never made on null.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnClickListener {
  final ProgressDialogRunnable outer;

  ProgressCancelListener(ProgressDialogRunnable outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
    this.outer.cancelListener.onClick(dialog, which);
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
