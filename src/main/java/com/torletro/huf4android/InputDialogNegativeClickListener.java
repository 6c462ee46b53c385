/*
 * Forwards a click on the view it is attached to into the negativeListener of InputDialogSettings,
 * passing the InputDialog and BUTTON_NEGATIVE so one DialogInterface listener can tell which
 * button fired.
 */
package com.torletro.huf4android;

import android.content.DialogInterface;
import android.view.View;

final class InputDialogNegativeClickListener implements View.OnClickListener { // anonymous class
  final InputDialogSettings builder;
  final InputDialog dialog;
  
  /**
   * The settings object is read only when a click happens, so a negativeListener assigned after
   * this constructor runs is still the one called.
   */
  InputDialogNegativeClickListener( InputDialogSettings builder, InputDialog dialog ) {
  
    this.builder = builder;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick( View v ) {
    // negativeListener must be set before a click.
    this.builder.negativeListener.onClick( this.dialog, DialogInterface.BUTTON_NEGATIVE );
  }
}
