package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain holder of dialog settings read by its listener classes; minLength gates the confirm
 * button.
 */
public final class DialogBuilder
{
  // Context
  Context context;
  
  // Dialog components
  String title;
  String message;
  String positiveText;
  String negativeText;
  
  // Input dialog settings
  Boolean cancelable;
  int  minLength;
  String defaultValue;
  int    inputType;
  
  // Listeners
  DialogInterface.OnClickListener positiveListener;
  DialogInterface.OnClickListener negativeListener;
  
  /*
   * Public functions.
   */
  public DialogBuilder( Context ctx )
  {
    this.context = ctx;
  }
}
