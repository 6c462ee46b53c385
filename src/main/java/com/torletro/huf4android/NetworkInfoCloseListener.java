/*
 * Dismisses the network information dialog on click and does nothing else.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class NetworkInfoCloseListener implements DialogInterface.OnClickListener {
  final NetworkInfoDialogRunnable outer;

  NetworkInfoCloseListener(NetworkInfoDialogRunnable outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
