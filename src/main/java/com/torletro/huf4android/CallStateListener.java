/*
 * Forwards each telephony call state change to the page's JavaScript callback as "idle", "offHook"
 * or "ringing". Any other state sends nothing, and the incoming number is never passed on.
 */
package com.torletro.huf4android;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class CallStateListener extends PhoneStateListener
{

  final MainPage page;

  public CallStateListener(MainPage page) {
    super();
    this.page = page;
  }

  @Override
  public final void onCallStateChanged(int state, String incomingNumber)
  {
    Log.v(MainPage.TAG,"onCallStateChanged(): ");

    switch(state)
    {
      case TelephonyManager.CALL_STATE_IDLE:
         Log.v(MainPage.TAG,"CALL_STATE_IDLE(): ");
         page.CallJSFunction("huf.pal.onCallStateChangeCallback", new String[]{"idle"});
         break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
         Log.v(MainPage.TAG,"CALL_STATE_OFFHOOK(): ");
         page.CallJSFunction("huf.pal.onCallStateChangeCallback", new String[]{"offHook"});
         break;
      case TelephonyManager.CALL_STATE_RINGING:
         Log.v(MainPage.TAG,"CALL_STATE_RINGING(): ");
         page.CallJSFunction("huf.pal.onCallStateChangeCallback", new String[]{"ringing"});
         break;
      default:
          break;
    }
    // Runs after the JavaScript notification, for every state including unrecognized ones.
    super.onCallStateChanged(state, incomingNumber);
  }
}
