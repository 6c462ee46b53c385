/*
 * A dialog using R.style.Dialog whose button and edit fields are assigned by code outside this
 * class; getInputText needs editText set first. Back press closes it only when a host activity was
 * given, optionally sending the current text to the host's JavaScript cancel callback. The first
 * press of menu or search is swallowed.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public final class InputDialog extends Dialog
{
  Button  positiveButton;
  Button  negativeButton;
  EditText editText;

  private Activity hostActivity; 
  private boolean notifyOnCancel;
  
  public InputDialog( Context context )
  {
    super( context, R.style.Dialog );
  }
  
  public final InputDialog setHostActivity(final Activity activity)
  {
    this.hostActivity = activity;
    return this;
  }
  
  public final String getInputText()
  {
    return editText.getText().toString();
  }
  
  public final Button getConfirmButton()
  {
    return positiveButton;
  }
  
  public final void setNotifyOnCancel( final boolean notify )
  {
    this.notifyOnCancel = notify;
  }
  
  @Override
  public final void onBackPressed() {
    // With no host activity, back press does nothing and the dialog stays open.
    if ( this.hostActivity != null )
    {
      if ( this.notifyOnCancel )
      {
        // The host must be a HufHost; otherwise the cast fails.
        String text = getInputText();
        ((HufHost)hostActivity).CallJSFunction( "huf.pal.onDlgCancelCallback", new String[]{text} );
      }
      this.dismiss();
    }
  }
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH )
    {
      // Absorb the first press of these keys.
      return (event.getRepeatCount() == 0) ? true : super.onKeyDown( keyCode, event );
    }
    return super.onKeyDown( keyCode, event );
  }
}
