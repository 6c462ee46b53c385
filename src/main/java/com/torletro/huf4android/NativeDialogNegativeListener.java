package com.torletro.huf4android;

import android.content.DialogInterface;

/**
 * Wraps the caller's negative listener: calls it when one was given, then dismisses the dialog
 * either way.
 */
final class NativeDialogNegativeListener implements DialogInterface.OnClickListener {
  final NativeDialogRunnable outer;

  NativeDialogNegativeListener(NativeDialogRunnable outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // A null listener is allowed; the dialog still closes.
    if (outer.negativeListener != null) {
      outer.negativeListener.onClick(dialog, which);
    }
    dialog.dismiss();
  }
}
