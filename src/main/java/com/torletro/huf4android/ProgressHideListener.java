/*
 * Runs the caller's hide listener, then dismisses the dialog when one is given; it is only created
 * when a hide listener exists.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class ProgressHideListener implements DialogInterface.OnClickListener {
  final ProgressDialogRunnable outer;

  ProgressHideListener(ProgressDialogRunnable outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
    this.outer.hideListener.onClick(dialog, which);
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
