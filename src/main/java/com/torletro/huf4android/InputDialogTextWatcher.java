package com.torletro.huf4android;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Only onTextChanged acts; the other two callbacks are empty.
 */
final class InputDialogTextWatcher implements TextWatcher { // anonymous class
  final InputDialogSettings builder;
  final InputDialog dialog;
  
  InputDialogTextWatcher( InputDialogSettings builder, InputDialog dialog ) {
  
    this.builder = builder;
    this.dialog = dialog;
  }
  
  @Override
  public final void afterTextChanged( Editable in ) {
  }
  
  @Override
  public final void beforeTextChanged( CharSequence s, int start, int count, int after ) {
  }
  
  /**
   * TextWatcher also fires on text set in code, so the button state follows every change. An emoji
   * counts as two chars here.
   */
  @Override
  public final void onTextChanged( CharSequence s, int start, int before, int count ) {
    // Confirm stays disabled while the text is shorter than minTextLength; with minTextLength 0
    // it is always enabled.
    if ( s.toString().length() < this.builder.minTextLength )
      this.dialog.getConfirmButton().setEnabled( false );
    else
      this.dialog.getConfirmButton().setEnabled( true );
  }
}
