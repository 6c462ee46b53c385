/*
 * Provides a themed dialog for the host. On back press it can send the joined field text to a
 * script callback, then calls the optional cancel listener and dismisses itself.
 */
package com.torletro.widget;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public final class InputDialog extends Dialog {
  private DialogCancelListener cancelListener;
  private HufHost host;
  private boolean hasEditTexts;

  public InputDialog(HufHost host) {
    super(host, R.style.Dialog);
    this.host = host;
  }

  public final void setCancelListener(DialogCancelListener listener) {
    cancelListener = listener;
  }

  @Override
  public final void onBackPressed() {
    if (hasEditTexts) {
      // Joins the text of every child of the edit-text layout in order with no separator, so
      // fields holding "ab" and "cd" give "abcd". Each child must be an EditText.
      String arg = "";
      LinearLayout layoutEditText = (LinearLayout) findViewById(R.id.linearLayoutEditText);
      int numEditText = layoutEditText.getChildCount();
      for (int i = 0; i < numEditText; i++) {
        EditText editText = (EditText) layoutEditText.getChildAt(i);
        arg += editText.getEditableText().toString();
      }
      HufHost.callJSFunction(host, "huf.pal.onDlgCancelCallback", new String[]{arg});
    }

    if (cancelListener != null)
      cancelListener.onCancel();

    dismiss();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes only the first press of the search and menu keys. Repeats and all other keys go to
    // the default handling.
    if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0))
      return true;
    else
      return super.onKeyDown(keyCode, event);
  }
}
