package com.torletro.huf4android;

import android.view.View;

/**
 * Forwards the confirm button's click to the builder's positive listener, together with the dialog
 * it belongs to.
 */
final class InputDialogPositiveClickListener implements View.OnClickListener { // anonymous class
  final DialogBuilder builder;
  final InputDialog dialog;
  
  InputDialogPositiveClickListener( DialogBuilder builder, InputDialog dialog ) {
  
    this.builder = builder;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick( View v ) {
    // -1 is DialogInterface.BUTTON_POSITIVE; positiveListener must be set before a click.
    this.builder.positiveListener.onClick( this.dialog, -1 );
  }
}
