/*
 * Plain holder for a progress dialog's context, texts, progress value, icon and button listeners;
 * button labels start empty and the icon resource id starts at 0.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

public final class ProgressDialogSettings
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
    public ProgressDialogSettings(Context context)
    {
        this.context = context;
    }
    
}
