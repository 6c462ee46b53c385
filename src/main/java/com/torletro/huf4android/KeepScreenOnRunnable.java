/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on the host window; HufPalCore posts it to the UI thread
 * because window flags change there.
 */
package com.torletro.huf4android;

import android.view.WindowManager;

final class KeepScreenOnRunnable implements Runnable {
  final boolean enable;
  final HufPalCore outer;

  KeepScreenOnRunnable(HufPalCore outer, boolean enable) {
    this.outer = outer;
    this.enable = enable;
  }

  public final void run() {
    if (enable) {
      this.outer.activity.getWindow()
          .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      this.outer.activity.getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
}
