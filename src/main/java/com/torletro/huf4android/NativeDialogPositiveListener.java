package com.torletro.huf4android;

import android.content.DialogInterface;

/**
 * Wraps the caller's positive listener: calls it when one was given, then dismisses the dialog
 * either way.
 */
final class NativeDialogPositiveListener implements DialogInterface.OnClickListener {
  final NativeDialogRunnable outer;

  NativeDialogPositiveListener(NativeDialogRunnable outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
    // A null listener is allowed; the dialog still closes.
    if (outer.positiveListener != null) {
      outer.positiveListener.onClick(dialog, which);
    }
    dialog.dismiss();
  }
}
