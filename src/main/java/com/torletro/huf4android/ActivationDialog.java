package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/**
 * The serial-number dialog; its activate listener reads the entered key.
 */
public final class ActivationDialog extends Dialog {
    /**
     * Set by ActivationDialogBuilder.create. Until then getEnteredText throws
     * NullPointerException.
     */
    EditText editText;

    public ActivationDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public final String getEnteredText() {
        // Leading and trailing whitespace is dropped.
        return editText.getText().toString().trim();
    }
}
