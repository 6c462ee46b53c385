/*
 * Builds and shows the welcome dialog on the UI thread. The title, message, flags and labels
 * captured by HufPalCore first fill a builder, then the inflated layout is wired from it: labelled
 * buttons get listeners that call the page's dialog callbacks, unlabelled ones are hidden, and an
 * optional "learn more" hyperlink is built from string resources.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class WelcomeDialogRunnable implements Runnable {
  final String title;
  final String message;
  final String highlightFlag;
  final String linkFlag;
  final String negativeButton;
  final String positiveButton;
  final boolean notifyOnCancel;
  final HufPalCore outer;

  WelcomeDialogRunnable(HufPalCore outer, String title, String message,
      String highlightFlag, String linkFlag, String negativeButton,
      String positiveButton, boolean notifyOnCancel) {
    this.outer = outer;
    this.title = title;
    this.message = message;
    this.highlightFlag = highlightFlag;
    this.linkFlag = linkFlag;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.notifyOnCancel = notifyOnCancel;  
  }

  public final void run() {
    WelcomeDialogBuilder dialog = new WelcomeDialogBuilder(outer.activity);
    dialog.title = this.title;
    dialog.message = this.message;
    // highlightFlag must be non-null; only the exact string "true" makes the message red.
    dialog.highlightMessage = highlightFlag.equals("true");
    // Case-insensitive "1" or "true" shows the link; "TRUE" does, "yes" or null does not.
    dialog.showLink = linkFlag != null
        && ("1".equalsIgnoreCase(linkFlag) || "true".equalsIgnoreCase(linkFlag));
    dialog.negativeButtonText = this.negativeButton;
    // Both listeners are always set, so any labelled button calls back to the page.
    dialog.negativeListener = new WelcomeCancelListener(this);
    dialog.positiveButtonText = this.positiveButton;
    dialog.positiveListener = new WelcomeOkListener(this);

    LayoutInflater inflater = (LayoutInflater) dialog.context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    WelcomeDialog welcomeDialog = new WelcomeDialog(dialog.context);
    View view = inflater.inflate(R.layout.welcomedialog, null);
    welcomeDialog.addContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Done before the lookups below, which read views from this layout.
    welcomeDialog.setContentView(view);
    // A null title leaves the layout's default title text.
    if (dialog.title != null) {
      ((TextView) view.findViewById(R.id.welcomedialog_title)).setText(dialog.title);
    }

    welcomeDialog.positiveButton = (Button) view.findViewById(R.id.welcomedialog_positiveButton);
    // A null label hides the button.
    if (dialog.positiveButtonText != null) {
      welcomeDialog.positiveButton.setText(dialog.positiveButtonText);
      if (dialog.positiveListener != null) {
        welcomeDialog.positiveButton.setOnClickListener(
            new WelcomeDialogPositiveClickListener(dialog, welcomeDialog));
      }
    } else {
      welcomeDialog.positiveButton.setVisibility(View.GONE);
    }

    welcomeDialog.negativeButton = (Button) view.findViewById(R.id.welcomedialog_negativeButton);
    if (dialog.negativeButtonText != null) {
      welcomeDialog.negativeButton.setText(dialog.negativeButtonText);
      if (dialog.negativeListener != null) {
        welcomeDialog.negativeButton.setOnClickListener(
            new WelcomeDialogNegativeClickListener(dialog, welcomeDialog));
      }
    } else {
      welcomeDialog.negativeButton.setVisibility(View.GONE);
    }

    if (dialog.message != null) {
      TextView messageView = (TextView) view.findViewById(R.id.welcomedialog_message);
      messageView.setText(dialog.message);
      if (dialog.highlightMessage) {
        messageView.setTextColor(Color.RED);
      }
    }

    TextView linkView = (TextView) view.findViewById(R.id.welcomedialog_messageLink);
    // The check lets a layout without the link view still work.
    if (linkView != null) {
      if (dialog.showLink) {
        // Without a movement method the anchor is drawn but cannot be clicked.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        StringBuilder builder = new StringBuilder();
        // Builds an HTML anchor whose href and text both come from string resources.
        builder.append("<a href=\"").append(dialog.context.getString(R.string.learning_link)).append("\">")
            .append(dialog.context.getString(R.string.Learn_more_about_PowerDVD_Ultra_PC_Version)).append("</a>");
        linkView.setText(Html.fromHtml(builder.toString()));
      } else {
        // INVISIBLE rather than GONE, so the link's space stays in the layout.
        linkView.setVisibility(View.INVISIBLE);
      }
    }

    welcomeDialog.setHostActivity(outer.hufHost);
    welcomeDialog.setNotifyOnCancel(notifyOnCancel);
    welcomeDialog.show();
  }
}
