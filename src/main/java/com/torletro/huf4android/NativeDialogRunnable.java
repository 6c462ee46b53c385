/*
 * Builds and shows a text-input dialog on the UI thread from values captured when HufPalCore
 * queued it. Settings are gathered first, then the dialog layout is inflated, buttons and message
 * are wired from those settings, and the caller's listeners are wrapped so each click also closes
 * the dialog. The confirm button is enabled only while the text meets the minimum length, kept
 * current by a text watcher after the initial check.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class NativeDialogRunnable implements Runnable {
  final String title;
  final String message;
  final String highlightFlag;
  final String text;
  final int minLength;
  final int maxLength;
  final String positiveButton;
  final DialogInterface.OnClickListener positiveListener;
  final String negativeButton;
  final DialogInterface.OnClickListener negativeListener;
  final boolean notifyOnCancel;
  final HufPalCore outer;

  NativeDialogRunnable(HufPalCore outer, String title, String message,
      String highlightFlag, String text, int minLength, int maxLength,
      String positive, DialogInterface.OnClickListener positiveListener,
      String negative, DialogInterface.OnClickListener negativeListener,
      boolean notifyOnCancel) {
    this.outer = outer;
    this.title = title;
    this.message = message;
    this.highlightFlag = highlightFlag;
    this.text = text;
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.positiveButton = positive;
    this.positiveListener = positiveListener;
    this.negativeButton = negative;
    this.negativeListener = negativeListener;
    this.notifyOnCancel = notifyOnCancel;
  }

  public final void run() {
    InputDialogSettings builder = new InputDialogSettings(outer.activity);
    builder.title = this.title;
    builder.message = this.message;
    // highlightFlag must be non-null; only the exact, case-sensitive string "true" turns the
    // message red.
    builder.highlightMessage = highlightFlag.equals("true");
    builder.text = this.text;
    builder.minTextLength = this.minLength;
    builder.maxTextLength = this.maxLength;
    builder.positiveButtonText = this.positiveButton;
    // Wrapped so that a click both runs the caller's listener and dismisses the dialog.
    builder.positiveListener = new NativeDialogPositiveListener(this);
    builder.negativeButtonText = this.negativeButton;
    builder.negativeListener = new NativeDialogNegativeListener(this);

    LayoutInflater inflater = (LayoutInflater) builder.context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    InputDialog inputDialog = new InputDialog(builder.context);
    View view = inflater.inflate(R.layout.dialog, null);
    inputDialog.addContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ((TextView) view.findViewById(R.id.title)).setText(builder.title);

    inputDialog.positiveButton = (Button) view.findViewById(R.id.positiveButton);
    // A null label hides the button entirely instead of leaving a blank one.
    if (builder.positiveButtonText != null) {
      inputDialog.positiveButton.setText(builder.positiveButtonText);
      if (builder.positiveListener != null) {
        inputDialog.positiveButton.setOnClickListener(
            new InputDialogPositiveClickListener(builder, inputDialog));
      }
    } else {
      inputDialog.positiveButton.setVisibility(View.GONE);
    }

    inputDialog.negativeButton = (Button) view.findViewById(R.id.negativeButton);
    if (builder.negativeButtonText != null) {
      inputDialog.negativeButton.setText(builder.negativeButtonText);
      if (builder.negativeListener != null) {
        inputDialog.negativeButton.setOnClickListener(
            new InputDialogNegativeClickListener(builder, inputDialog));
      }
    } else {
      inputDialog.negativeButton.setVisibility(View.GONE);
    }

    if (builder.message != null) {
      TextView messageView = (TextView) view.findViewById(R.id.message);
      messageView.setText(builder.message);
      if (builder.highlightMessage) {
        messageView.setTextColor(Color.RED);
      }
    }

    inputDialog.editText = (EditText) view.findViewById(R.id.editText);
    // The length filter also applies to setText, so preset text longer than maxTextLength is cut
    // to that length.
    inputDialog.editText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(builder.maxTextLength) });
    if (builder.text != null) {
      inputDialog.editText.setText(builder.text);
    }
    inputDialog.setContentView(view);
    // The watcher is attached after the preset text is filled in, so that fill does not trigger
    // it; the enable state for the initial text is set by hand below.
    inputDialog.editText.addTextChangedListener(
        new InputDialogTextWatcher(builder, inputDialog));

    inputDialog.setHostActivity(outer.hufHost);
    inputDialog.setNotifyOnCancel(notifyOnCancel);
    inputDialog.show();

    // E.g. minLength 4 with preset text "ab" starts with confirm disabled; null text counts as
    // length 0.
    if ((this.text == null ? 0 : this.text.length()) < this.minLength)
      inputDialog.getConfirmButton().setEnabled(false);
    else
      inputDialog.getConfirmButton().setEnabled(true);

    // Forces the soft keyboard to show with the dialog.
    inputDialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }
}
