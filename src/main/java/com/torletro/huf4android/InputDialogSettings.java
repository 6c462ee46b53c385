package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain holder of dialog settings read by its listener classes; minTextLength gates the confirm
 * button.
 */
public final class InputDialogSettings
{
  // Context
  Context context;
  
  // Dialog components
  String title;
  String message;
  boolean highlightMessage;
  String positiveButtonText;
  String negativeButtonText;
  
  // Input dialog settings
  Boolean cancelable;
  /**
   * Defaults to 0, which leaves confirm always enabled. It is compared with the text's UTF-16
   * length.
   */
  int  minTextLength;
  int  maxTextLength;
  String text;
  int    inputType;
  
  // Listeners
  DialogInterface.OnClickListener positiveListener;
  DialogInterface.OnClickListener negativeListener;
  
  /*
   * Public functions.
   */
  public InputDialogSettings( Context ctx )
  {
    // The context is stored as given.
    this.context = ctx;
  }
}
