/*
 * Reacts to Wi-Fi supplicant and connectivity broadcasts by stopping the owner's servers when
 * Wi-Fi drops and restarting them when it returns. The owner's networkChanging flag marks the gap
 * between these events, and pendingDmsRestart or pendingHttpRestart records which service was
 * running at the drop, so the reconnect branch restarts only that service. A drop is acted on once
 * per gap, because networkChanging blocks repeated stops.
 */
package com.torletro.dms.access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torletro.dms.spark.util.Logger;

final class NetworkChangeReceiver extends BroadcastReceiver {
	final UPnPMediaServer owner;

	NetworkChangeReceiver(final UPnPMediaServer _owner) {
		super();
		owner = _owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();

		if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			String supIntent = intent.getParcelableExtra(
					WifiManager.EXTRA_NEW_STATE).toString();

			// A DISCONNECTED supplicant state and a Wi-Fi connectivity loss further down run the
			// same stop steps.
			if (supIntent.equalsIgnoreCase("DISCONNECTED")) {
				// Network Changing
				if (owner.httpState != "Stopped" && !owner.networkChanging) {
					owner.networkChanging = true;

					// Stopping the DMS before the HTTP server lets the later restart go through
					// startDms, which starts HTTP again because httpState is then Stopped.
					if (owner.dmsState != "Stopped") {
						owner.stopDms();
						owner.stopHttpServer();
						owner.pendingDmsRestart = true;
					} else {
						owner.stopHttpServer();
						owner.pendingHttpRestart = true;
					}
				}
			}
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo netInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& netInfo.isConnected()) {
				if (owner.networkChanging) {
					// Network Changed
					owner.networkChanging = false;

					Logger.log(
							"UPnPMediaServer",
							"[UPnPMediaServer] handleNetworkChange!");

					// dmsState is normally Stopped here after the earlier stop, so startDms with a
					// null name reuses the stored server name and the default callback.
					if (owner.pendingDmsRestart) {
						if (owner.dmsState != "Stopped") {
							owner.restartDms(null);
						} else {
							owner.startDms(null, null);
						}
					} else if (owner.pendingHttpRestart) {
						if (owner.httpState != "Stopped") {
							// stopHttpServer stops the DMS too, so its state is read first.
							boolean dmsStarted = owner.dmsState.equals("Started");
							if (dmsStarted) {
								owner.stopDms();
							}
							owner.stopHttpServer();
							owner.startHttpServer(owner.callbackName, dmsStarted);
						} else {
							owner.startHttpServer(null, false);
						}
					}
					
					// Both flags are cleared on every reconnect, so a later drop records afresh
					// what was running.
					owner.pendingDmsRestart = false;
					owner.pendingHttpRestart = false;
				}
			} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& !netInfo.isConnected()) {
				// Network Changing

				if (owner.httpState != "Stopped" && !owner.networkChanging) {
					owner.networkChanging = true;

					if (owner.dmsState != "Stopped") {
						owner.stopDms();
						owner.stopHttpServer();
						owner.pendingDmsRestart = true;
					} else {
						owner.stopHttpServer();
						owner.pendingHttpRestart = true;
					}
				}
			}
		}
	}
}
