/*
 * Builds the serial-number dialog from the dialog layout. The caller first sets message,
 * messageIsError and the two listeners on the public fields, then calls create, which puts them
 * into the views. create also sets the dialog's editText, which getEnteredText relies on. Clicks
 * on OK and Cancel are passed to the listeners together with the dialog and the standard button
 * constants.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/**
 * Builds the serial-number dialog: a prompt (red when it reports a wrong key), an entry field,
 * and OK (activate) and Cancel buttons.
 */
public final class ActivationDialogBuilder {
    final Context context;
    public String message;
    /**
     * This is a Boolean object, so it may be null; null and FALSE both keep the layout's default
     * text colour.
     */
    public Boolean messageIsError = Boolean.FALSE;
    public DialogInterface.OnClickListener cancelListener;
    public DialogInterface.OnClickListener activateListener;

    public ActivationDialogBuilder(Context context) {
        this.context = context;
    }

    public ActivationDialog create() {
        final ActivationDialog dialog = new ActivationDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.PowerDVD_Android);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        messageView.setText(message);
        if (Boolean.TRUE.equals(messageIsError)) {
            messageView.setTextColor(Color.RED);
        }
        dialog.editText = (EditText) view.findViewById(R.id.editText);

        Button activate = (Button) view.findViewById(R.id.positiveButton);
        activate.setText(R.string.OK);
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener fields are read at click time, so a listener set after create still
                // takes effect. OK never dismisses the dialog itself; it stays open unless the
                // listener closes it.
                if (activateListener != null) {
                    activateListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.negativeButton);
        cancel.setText(R.string.Cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a cancel listener, Cancel simply dismisses the dialog.
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }
}
