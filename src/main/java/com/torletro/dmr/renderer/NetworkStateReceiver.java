/*
 * Reacts to Wi-Fi supplicant and connectivity broadcasts: it stops the renderer when Wi-Fi drops
 * and starts it again when Wi-Fi reconnects. The renderer's suspended flag makes each outage stop
 * the service once, and lets a reconnect act only after such a stop.
 */
package com.torletro.dmr.renderer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

final class NetworkStateReceiver
        extends BroadcastReceiver {
    final DmrRenderer outer;

    NetworkStateReceiver(DmrRenderer renderer) {
        outer = renderer;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        if (s.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
            Parcelable supplicantstate = intent
                    .getParcelableExtra("newState");
            if (supplicantstate.toString()
                    .equalsIgnoreCase("DISCONNECTED")
                    && outer.state != "Stopped") {
                // Repeated disconnect broadcasts during one outage are ignored.
                if (outer.suspended) {
                    return;
                }
                outer.suspended = true;
                outer.stopDMR();
            }
        } else if (s.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo networkinfo = (NetworkInfo) intent
                    .getParcelableExtra("networkInfo");
            if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkinfo.isConnected()) {
                // A reconnect does nothing unless an earlier drop suspended the service.
                if (!outer.suspended) {
                    return;
                }
                outer.suspended = false;
                // For example, Wi-Fi drops while the service is started, so suspended becomes true
                // and stopDMR sets the state to "Stopped". On reconnect the else branch calls
                // startDMR with a null callback. restartDMR runs only if a start became pending in
                // the meantime.
                if (outer.state != "Stopped")
                    outer.restartDMR(outer.dmrName);
                else
                    outer.startDMR(outer.dmrName, null);
            } else if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    !networkinfo.isConnected() && outer.state != "Stopped") {
                if (outer.suspended) {
                    return;
                }
                outer.suspended = true;
                outer.stopDMR();
            }
        }
    }
}
