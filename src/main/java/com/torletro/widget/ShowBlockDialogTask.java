/*
 * Builds and shows a native popup dialog on the UI thread with up to two buttons, each with its
 * own click listener. The built dialog is stored in the controller's shared dialog field before it
 * is shown, so dismissDialog can reach it from click handlers. Any failure is logged, and the
 * partly built dialog is dismissed instead of left open.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.ArrayList;
import java.util.List;

final class ShowBlockDialogTask implements Runnable {
    final DialogController owner;
    final String title;
    final String text;
    final String firstBtnText;
    final View.OnClickListener first;
    final String secondBtnText;
    final View.OnClickListener second;

    ShowBlockDialogTask(final DialogController owner, final String title, final String text, final String firstBtnText, final View.OnClickListener first, final String secondBtnText, final View.OnClickListener second) {
        this.owner = owner;
        this.title = title;
        this.text = text;
        this.firstBtnText = firstBtnText;
        this.first = first;
        this.secondBtnText = secondBtnText;
        this.second = second;
    }

    @Override
    public final void run() {
        try {
            PopupDialogBuilder builder = new PopupDialogBuilder();
            builder.title = this.title;
            // Line breaks written as <br/> become newlines, so "a<br/>b" shows as two lines; a
            // null text throws and lands in the catch.
            builder.setMessage(this.text.replaceAll("<br/>", "\n"), false);
            owner.dialog = builder.build(this.owner.host);

            LayoutInflater inflater = (LayoutInflater) this.owner.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List<View> btns = new ArrayList<>();
            // A button is created only when its label is non-null; a null listener leaves that
            // button with no click handler.
            if (this.firstBtnText != null) {
                Button firstBtn    = (Button) inflater.inflate(R.layout.dialog_button, null);
                firstBtn.setText(this.firstBtnText);
                if (this.first != null) firstBtn.setOnClickListener(this.first);
                btns.add(firstBtn);
            }
            if (this.secondBtnText != null) {
                Button secondBtn = (Button) inflater.inflate(R.layout.dialog_button, null);
                secondBtn.setText(this.secondBtnText);
                if (this.second != null) secondBtn.setOnClickListener(this.second);
                btns.add(secondBtn);
            }

            for (int i = 0; i < btns.size(); ++i) {
                View btn = btns.get(i);
                // Margins are used only when both buttons exist; a lone button is added plainly.
                if (btns.size() > 1) {
                    builder.addButtonWithMargins(btn);
                }
                else {
                    builder.addButton(btn);
                }
            }
            owner.dialog.show();
        }
        catch (Exception e) {
            Log.e(DialogController.logTag, "Cannot show blocking dialog", e);
            // Dismisses and clears the shared field, so no half-built dialog stays referenced.
            this.owner.dismissDialog();
        }
    }
}
