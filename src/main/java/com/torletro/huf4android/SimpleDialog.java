package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/**
 * Back dismisses this dialog. Only Menu and Search are absorbed on their first press.
 */
public final class SimpleDialog extends Dialog {

	Button closeButton;

	public SimpleDialog(Context context) {
	  super(context, R.style.Dialog);
	}
	@Override
	public final void onBackPressed() {
	  // Dismisses whether or not the dialog was made cancelable.
	  this.dismiss();
	}
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  // A held key's repeats fall through to the default handling.
	  if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH )
	  {
	    // Absorb the first press of these keys.
	    return (event.getRepeatCount() == 0) ? true : super.onKeyDown( keyCode, event );
	  }
	  return super.onKeyDown( keyCode, event );
	}
}
