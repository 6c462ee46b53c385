package com.torletro.huf4android;

import android.view.View;

final class DialogBuilder$2 implements View.OnClickListener { // anonymous class
  final DialogBuilder builder;
  final InputDialog dialog;
  
  DialogBuilder$2( DialogBuilder builder, InputDialog dialog ) {
  
    this.builder = builder;
    this.dialog = dialog;
  }
  
  @Override
  public final void onClick( View v ) {
    // -2 is DialogInterface.BUTTON_NEGATIVE; negativeListener must be set before a click.
    this.builder.negativeListener.onClick( this.dialog, -2 );
  }
}
