/*
 * Receives telephony call state changes, logs idle, off-hook or ringing under the VideoPlayer tag,
 * and then hands the event to the base PhoneStateListener; playback is not changed here.
 */
package com.torletro.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class CallStateListener extends PhoneStateListener {
    final VideoPlayer player;

    public CallStateListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public final void onCallStateChanged(int reason, String username) {
        Log.v("VideoPlayer", "onCallStateChanged(): ");
        // Any other state code leaves only the entry log line.
        switch (reason) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.v("VideoPlayer", "CALL_STATE.STATE_IDLE(): ");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.v("VideoPlayer", "CALL_STATE.STATE_OFFHOOK(): ");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.v("VideoPlayer", "CALL_STATE.STATE_RINGING(): ");
                break;
            default:
                break;
        }
        // The base handling runs after the logging for every state.
        super.onCallStateChanged(reason, username);
    }
}
