package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Text fields default to empty strings. The dialog field must be assigned before the positive
 * button is clicked, since it is passed to the listener.
 */
public final class SimpleDialogBuilder
{
  // Context
  Context context;
  
  // Dialog components
  String title = "";
  String message = "";
  String positiveText = "";
  String negativeText = "";
  
  // Listeners
  DialogInterface.OnClickListener positiveListener;
    
  // Dialog instance (for positive click listener).
  NonCancelDialog dialog = null;
  
  /*
   * Public functions.
   */
  public SimpleDialogBuilder( Context ctx )
  {
    context = ctx;
  }
}
