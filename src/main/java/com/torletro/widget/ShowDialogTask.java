/*
 * Builds a script-requested dialog on the UI thread from a title, text, a cancelable flag string
 * and a JSON list of buttons. Each button's click reports its position in that list through
 * ButtonClickListener. A button whose label matches the Cancel string also supplies the index
 * reported when the dialog is cancelled. In every case the controller's pending flag is cleared at
 * the end, so the next script request is accepted.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;

import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShowDialogTask implements Runnable  {
    final DialogController owner;
    final String title;
    final String text;
    final String cancelableStr;
    final String buttonsStr;

    ShowDialogTask(final DialogController owner, final String title, final String text, final String cancelableStr, final String buttonsStr) {
        this.owner = owner;
        this.title = title;
        this.text = text;
        this.cancelableStr = cancelableStr;
        this.buttonsStr = buttonsStr;
    }

    @Override
    public final void run() {
        try {
            // Any dialog still open is closed first, since only one dialog reference is kept.
            if (owner.dialog != null) owner.dialog.dismiss();

            // Only the exact string "true" enables cancelling; "True" or "1" give false, and a
            // null string throws into the catch.
            boolean cancelable = cancelableStr.equals("true");
            PopupDialogBuilder builder = new PopupDialogBuilder();
            builder.title = title;
            builder.setMessage(text.replaceAll("<br/>", "\n"), false);
            owner.dialog = builder.build(owner.host);
            owner.dialog.setCancelable(cancelable);

            // For example, [{"text":"OK"},{"text":"Cancel"}] gives buttons that report "0" and
            // "1"; invalid JSON throws before any button exists.
            JSONArray buttons = new JSONArray(buttonsStr);
            // Reset for each dialog, so a Cancel index from the previous dialog is never reused.
            owner.cancelIndex = -1;
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject btn = buttons.getJSONObject(i);
                // An entry without text yields an unlabelled button.
                String btnText = "";
                if (btn.has("text")) {
                    btnText = btn.getString("text");
                }
                LayoutInflater inflater = (LayoutInflater) owner.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Button btnView = (Button) inflater.inflate(R.layout.dialog_button, null);
                btnView.setText(btnText);
                // remember which button acts as cancel so dismissing the dialog reports it
                if (App.getResString(R.string.Cancel).equals(btnText)) owner.cancelIndex = i;

                String index = Integer.toString(i);
                btnView.setOnClickListener(new ButtonClickListener(this, index));
                // Margins depend on the total button count, so a single-button list uses plain
                // addButton.
                if (buttons.length() > 1) {
                    builder.addButtonWithMargins(btnView);
                }
                else {
                    builder.addButton(btnView);
                }
            }
            // Without a Cancel button no cancel listener is attached, and cancelling reports
            // nothing.
            if (owner.cancelIndex >= 0) {
                owner.dialog.setCancelListener(owner.dismissCallback);
            }
            owner.dialog.show();
        } catch (Throwable e) {
            Log.e(DialogController.logTag, "Cannot showDialog: " + e.getLocalizedMessage(), e);
            // The reference is cleared so that isVisible reports false after a failure.
            owner.dialog = null;
        } finally {
            // Runs on success and failure alike; holding the controller's lock matches the check
            // in showDialog.
            synchronized (owner) { owner.pending = false; }
        }
    }
}
