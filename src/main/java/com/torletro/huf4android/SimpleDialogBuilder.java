package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Text fields default to empty strings. The dialog field must be assigned before the close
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

  // Network information
  String currentConnection;
  String ipAddress;
  String macAddress;
  String gateway;
  
  // Listeners
  DialogInterface.OnClickListener closeListener;
    
  // Dialog instance (for positive click listener).
  SimpleDialog dialog = null;
  
  /*
   * Public functions.
   */
  public SimpleDialogBuilder( Context ctx )
  {
    context = ctx;
  }
}
