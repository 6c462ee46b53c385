/*
 * Shows a toast positioned by gravity plus margins, built from the application context.
 */
package com.torletro.huf4android;

import android.widget.Toast;

final class ToastWithMarginRunnable implements Runnable {
  final String message;
  final int length;
  final float xOffset;
  final float yOffset;
  final HufPalCore outer;

  ToastWithMarginRunnable(HufPalCore outer, String message, int length,
      float xOffset, float yOffset) {
    this.outer = outer;
    this.message = message;
    this.length = length;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
  }

  public final void run() {
    Toast toast = Toast.makeText(this.outer.hufHost.getApplicationContext(),
        message, length);
    // The gravity uses zero x and y offsets, so placement comes only from the margins set next.
    toast.setGravity(17, 0, 0);
    // Toast margins are fractions of the container width and height, not pixels.
    toast.setMargin(xOffset, yOffset);
    toast.show ();
  }
}
