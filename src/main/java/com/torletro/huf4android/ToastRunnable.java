/*
 * Shows a plain toast with the given message and duration, built from the application context so
 * it does not depend on the activity's window.
 */
package com.torletro.huf4android;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
  final String message;
  final int length;
  final HufPalCore outer;

  ToastRunnable(HufPalCore outer, String message, int length) {
    this.outer = outer;
    this.message = message;
    this.length = length;
  }

  public final void run() {
    Toast.makeText(this.outer.hufHost.getApplicationContext(), message, length)
        .show ();
  }
}
