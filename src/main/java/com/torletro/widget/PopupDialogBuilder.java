/*
 * Collects title and message text, then inflates the popup layout into a new InputDialog and fills
 * in the title and message views. build must run before addButton or addButtonWithMargins, because
 * those add to the layoutButtons container of the view that build inflates. Each build inflates a
 * fresh view, so buttons go to the dialog built most recently.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public final class PopupDialogBuilder {
  /**
   * Package-visible and set directly. When null, the layout's own title text stays.
   */
  String title;
  private String message;
  private String messageLink;
  private Boolean messageHighlighted;
  private View dialogView = null;

  /**
   * Stored until build applies it. A highlighted value of true shows the message in red.
   */
  public final PopupDialogBuilder setMessage(String text, Boolean highlighted) {
    message = text;
    messageHighlighted = highlighted;
    return this;
  }

  public final PopupDialogBuilder addButton(View btn) {
    LinearLayout layoutButtons = (LinearLayout) dialogView.findViewById(R.id.layoutButtons);
    layoutButtons.addView(btn);
    return this;
  }

  @SuppressWarnings("unused")
  public final PopupDialogBuilder addButtonWithMargins(View btn) {
    // Weight 1 splits spare width among weighted buttons, and the container's left padding is
    // reused as both side margins, e.g. padding 8 gives margins of 8 and 8.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    int sideMargin = ((LinearLayout) dialogView.findViewById(R.id.layoutButtons)).getPaddingLeft();
    params.setMargins(sideMargin, 0, sideMargin, 0);
    ((LinearLayout) dialogView.findViewById(R.id.layoutButtons)).addView(btn, params);
    return this;
  }

  public final InputDialog build(HufHost act) {
    LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    InputDialog alert = new InputDialog(act);
    dialogView = inflater.inflate(R.layout.dialog_popup, null);
    alert.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    alert.setContentView(dialogView);

    if (title != null) {
      TextView txtTitle = (TextView) dialogView.findViewById(R.id.title);
      txtTitle.setText(title);
    }
    if (message != null) {
      TextView txtMessage = (TextView) dialogView.findViewById(R.id.message);
      txtMessage.setText(message);
      if (messageHighlighted)
        txtMessage.setTextColor(Color.RED);
    }
    if (messageLink != null) {
      TextView txtMessageLink = (TextView) dialogView.findViewById(R.id.messageLink);
      txtMessageLink.setMovementMethod(LinkMovementMethod.getInstance());
      txtMessageLink.setText(Html.fromHtml(messageLink));
    }

    return alert;
  }
}
