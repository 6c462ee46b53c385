/*
 * Shows or updates a single shared progress dialog on the UI thread. Settings are built first: the
 * title comes from a fixed string resource, the rate is capped at 100, and a Hide or Cancel button
 * is kept only when both its listener and its resource label exist. The dialog is inflated once
 * into a static field and reused, so each call rewrites every button, text and progress value
 * before showing it.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class ProgressDialogRunnable implements Runnable {
  final String message;
  final String progressMessage;
  final double progressRate;
  final DialogInterface.OnClickListener hideListener;
  final DialogInterface.OnClickListener cancelListener;
  final HufPalCore outer;

  ProgressDialogRunnable(HufPalCore outer, String message,
      String progressMessage, double progressRate,
      DialogInterface.OnClickListener hideListener,
      DialogInterface.OnClickListener cancelListener) {
    this.outer = outer;
    this.message = message;
    this.progressMessage = progressMessage;
    this.progressRate = progressRate;
    this.hideListener = hideListener;
    this.cancelListener = cancelListener;
  }

  public final void run() {
    ProgressDialogSettings dialog = new ProgressDialogSettings(outer.activity);
    dialog.title = outer.activity.getResources().getString(R.string.PowerDVD);
    dialog.message = this.message;
    dialog.progressMessage = this.progressMessage;
    // Truncates and caps: 57.9 gives 57, 150 gives 100; negative rates pass through unchanged.
    dialog.progress = Math.min((int) this.progressRate, 100);
    if (this.hideListener != null) {
      String btnHide = outer.activity.getResources().getString(R.string.Hide);
      DialogInterface.OnClickListener l = new ProgressHideListener(this);
      // An empty label drops the button even if a listener was given.
      if (btnHide != null && btnHide.length() > 0) {
        dialog.positiveButtonText = btnHide;
        dialog.positiveListener = l;
      }
    }
    if (this.cancelListener != null) {
      String btnCancel = outer.activity.getResources().getString(
          R.string.Cancel);
      DialogInterface.OnClickListener l = new ProgressCancelListener(this);
      if (btnCancel != null && btnCancel.length() > 0) {
        dialog.negativeButtonText = btnCancel;
        dialog.negativeListener = l;
      }
    }

    // The progress dialog is shared and only inflated once.
    if (MessageDialog.instance == null) {
      Log.v(MessageDialog.TAG, "Inflate ProgressDialog");
      LayoutInflater inflater = (LayoutInflater) dialog.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      MessageDialog.instance = new MessageDialog(dialog.context);
      View view = inflater.inflate(R.layout.dialog_saving, null);
      MessageDialog.instance.addContentView(view, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      MessageDialog.instance.setContentView(view);
      ((ProgressBar) MessageDialog.instance.findViewById(R.id.progressBar)).setMax(100);
    }

    Button positiveButton = (Button) MessageDialog.instance.findViewById(R.id.positiveButton);
    if (dialog.positiveListener != null) {
      // VISIBLE is set again because the reused dialog may still have this button hidden from an
      // earlier call.
      positiveButton.setVisibility(View.VISIBLE);
      positiveButton.setText(dialog.positiveButtonText);
      positiveButton.setOnClickListener(new ProgressDialogPositiveClickListener(dialog));
    } else {
      positiveButton.setVisibility(View.GONE);
    }

    Button negativeButton = (Button) MessageDialog.instance.findViewById(R.id.negativeButton);
    if (dialog.negativeListener != null) {
      negativeButton.setVisibility(View.VISIBLE);
      negativeButton.setText(dialog.negativeButtonText);
      negativeButton.setOnClickListener(new ProgressDialogNegativeClickListener(dialog));
    } else {
      negativeButton.setVisibility(View.GONE);
    }

    ((TextView) MessageDialog.instance.findViewById(R.id.title)).setText(dialog.title);
    ((TextView) MessageDialog.instance.findViewById(R.id.message)).setText(Html.fromHtml(dialog.message));
    ((TextView) MessageDialog.instance.findViewById(R.id.progressMessage)).setText(dialog.progressMessage);
    ((ProgressBar) MessageDialog.instance.findViewById(R.id.progressBar)).setProgress(dialog.progress);
    // Calling show on the reused, already visible dialog keeps it up with the new values.
    MessageDialog.instance.show();
  }
}
