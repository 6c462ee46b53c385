package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Holds dialog settings; labels start empty and iconResId 0.
 */
public final class DialogBuilder2
{
    Context context;
    String title;
    String message;
    String progressMessage;
    int progress;
    String positiveButtonText = "";
    String negativeButtonText = "";
    String neutralLabel = "";
    int iconResId = 0;
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    public DialogBuilder2(Context context)
    {
        this.context = context;
    }
    
}
