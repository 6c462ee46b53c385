/*
 * Forwards a click on its view to the builder's closeListener, passing the builder's dialog as it
 * stands at click time and the button value -1.
 */
package com.torletro.huf4android;

import android.view.View;

final class NetworkInfoDialogCloseClickListener implements View.OnClickListener { // anonymous class
  final SimpleDialogBuilder builder;
  
  NetworkInfoDialogCloseClickListener( SimpleDialogBuilder builder ) {
  
    this.builder = builder;
  }
  
  @Override
  public final void onClick( View view ) {
    this.builder.closeListener.onClick( this.builder.dialog, -1 );
  }
}
