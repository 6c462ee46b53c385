/*
 * Forwards a cancel click to the page by calling huf.pal.onDlgCancelCallback with the dialog's
 * current input text as the only argument.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;

final class DlgCancelCallbackListener implements DialogInterface.OnClickListener {
  final HufPalCore outer;

  DlgCancelCallbackListener(HufPalCore outer) {
    this.outer = outer;
  }

  public final void onClick(DialogInterface dialog, int which) {
	// The cast requires an InputDialog; the text is sent on cancel as well, so the page sees what
	// was typed.
	InputDialog inputDialog = ((InputDialog) dialog);
    String[] params = new String[] { inputDialog.getInputText() };
    outer.hufHost.CallJSFunction("huf.pal.onDlgCancelCallback", params);
  }
}
