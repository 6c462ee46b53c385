/*
 * Reference-counted single instance that registers four broadcast receivers when created and turns
 * system events into script calls and Observer notifications. Media and Wi-Fi broadcasts call the
 * one script function set by setBroadcastReceivedCallback; Wi-Fi, connectivity and battery
 * broadcasts also notify their EventNotifier's observers. Each getInstance is paired with one
 * release, and the release that brings the count to zero unregisters every receiver and drops the
 * instance, so the next getInstance builds a fresh one.
 */
package com.torletro.wonton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.jsbridge.JsBridge;
import com.torletro.ads.LogHelper;

import java.util.Observer;

public class SystemEventMonitor implements JavaScriptBridge {
	final String tag = SystemEventMonitor.class.getSimpleName();
	Context context;
	/**
	 * Guards callbackFunction, which receivers read and the setters and release write.
	 */
	Object lock = new Object();
	JsBridge jsBridge;
	/**
	 * Name of the script function for media and Wi-Fi events; while null, those events are not
	 * passed to scripts.
	 */
	String callbackFunction = null;
	private BroadcastReceiver mediaReceiver;
	private BroadcastReceiver wifiReceiver;
	private BroadcastReceiver connectivityReceiver;
	private BroadcastReceiver batteryReceiver;
	/**
	 * Each notifier is created in the constructor before its receiver is registered, so the add
	 * and delete methods work on any instance getInstance returns.
	 */
	EventNotifier batteryObserver = null;
	EventNotifier wifiObserver = null;
	EventNotifier networkObserver = null;

	public void addObserverBatteryEvent(Observer observer) {
		batteryObserver.addObserver(observer);
	}

	public void deleteObserverBatteryEvent(Observer observer) {
		batteryObserver.deleteObserver(observer);
	}

	public void addObserverWiFiEvent(Observer observer) {
		wifiObserver.addObserver(observer);
	}

	public void deleteObserverWiFiEvent(Observer observer) {
		wifiObserver.deleteObserver(observer);
	}

	public void addNetworkObserver(Observer observer) {
		networkObserver.addObserver(observer);
	}

	public void deleteNetworkObserver(Observer observer) {
		networkObserver.deleteObserver(observer);
	}

	private static SystemEventMonitor instance = null;
	/**
	 * Counts getInstance calls not yet balanced by release.
	 */
	private static int refCount = 0;

	/**
	 * All receivers are registered on this context, and release unregisters them from the same
	 * one, so it must stay valid until the final release.
	 */
	private SystemEventMonitor(Context context, JsBridge jsBridge) {
		batteryObserver = new EventNotifier(this);
		wifiObserver = new EventNotifier(this);
		this.context = context;
		this.jsBridge = jsBridge;
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				LogHelper.logMessage("d", tag, "mReceiver Received " + action);
				synchronized (lock) {
					if (callbackFunction != null) {
						// Scripts get only the action name, e.g.
						// android.intent.action.MEDIA_MOUNTED.
						String[] args = new String[] { action };
						// the field, which getInstance() may replace, not the constructor argument
						if (SystemEventMonitor.this.jsBridge != null)
							SystemEventMonitor.this.jsBridge.CallJSFunction(callbackFunction, args);
					}
				}
			}
		};

		// register media receiver
		IntentFilter mediaReceiverFilter = new IntentFilter();
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaReceiverFilter.addAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		mediaReceiverFilter.addAction("android.intent.action.MEDIA_SHARED");
		// A filter with a data scheme matches only intents whose data uses that scheme, so media
		// broadcasts without a file: URI are not received.
		mediaReceiverFilter.addDataScheme("file");
		this.context.registerReceiver(mediaReceiver, mediaReceiverFilter);

		IntentFilter wifiReceiverFilter = new IntentFilter();
		wifiReceiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				final String action = intent.getAction();
				LogHelper.logMessage("d", tag, "mWifiReceiver Received "
						+ action);

				WifiManager wifiMan = (WifiManager) SystemEventMonitor.this.context
						.getSystemService(Context.WIFI_SERVICE);

				StringBuilder sb = new StringBuilder(256);
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

					NetworkInfo networkInfo = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

					// The second script argument is a small JSON object, e.g.
					// {"isConnected":true,"wifiState":3}, where wifiState is the WifiManager state
					// constant and 3 means enabled.
					sb.append("{\"isConnected\":")
							.append(networkInfo.isConnected()).append(",");
					sb.append("\"wifiState\":").append(wifiMan.getWifiState())
							.append("}");
				}

				synchronized (lock) {
					if (callbackFunction != null) {

						String[] args = new String[] { action, sb.toString() };
						if (SystemEventMonitor.this.jsBridge != null)
							SystemEventMonitor.this.jsBridge.CallJSFunction(callbackFunction, args);
					}
				}
				// Observers are notified outside the lock, with a null argument, even when no
				// script callback is set.
				wifiObserver.notifyEvent(null);
			}
		};
		this.context.registerReceiver(wifiReceiver, wifiReceiverFilter);

		networkObserver = new EventNotifier(this);
		IntentFilter networkReceiverFilter = new IntentFilter();
		networkReceiverFilter
				.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// Observers get a Boolean: true when the broadcast reports no connectivity at all,
				// otherwise false, which is also the default when the extra is absent.
				networkObserver.notifyEvent(noConnectivity);
			}
		};
		this.context.registerReceiver(connectivityReceiver,
				networkReceiverFilter);

		IntentFilter batteryReceiverFilter = new IntentFilter();
		batteryReceiverFilter.addAction(Intent.ACTION_BATTERY_LOW);
		batteryReceiverFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		batteryReceiverFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		batteryReceiverFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// All four battery and power actions notify with null, so observers cannot tell
				// which one fired.
				if (action.equals(Intent.ACTION_BATTERY_LOW))
					batteryObserver.notifyEvent(null);
				else if (action.equals(Intent.ACTION_BATTERY_OKAY))
					batteryObserver.notifyEvent(null);
				else if (action.equals(Intent.ACTION_POWER_CONNECTED))
					batteryObserver.notifyEvent(null);
				else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
					batteryObserver.notifyEvent(null);
			}
		};
		this.context.registerReceiver(batteryReceiver, batteryReceiverFilter);
	}

	public static SystemEventMonitor getInstance(Context context,
			JsBridge jsBridge) {
		// Counted even when the existing instance is returned. A non-null bridge replaces the
		// stored one so callbacks reach the newest caller, and after the first call the context
		// argument is ignored.
		refCount++;
		if (instance != null) {
			if (jsBridge != null) {
                instance.jsBridge = jsBridge;
            }
			return instance;
		}
		return instance = new SystemEventMonitor(context, jsBridge);
	}

	@Override
	public void release() {
		refCount--;
		// An unmatched release only logs; receivers are unregistered only when the count is
		// exactly 0.
		if (refCount < 0)
			Log.w(tag, "release() refCount<0");
		if (refCount == 0) {
			context.unregisterReceiver(mediaReceiver);
			context.unregisterReceiver(wifiReceiver);
			context.unregisterReceiver(connectivityReceiver);
			context.unregisterReceiver(batteryReceiver);
			// Clearing the callback under the lock stops a receiver call already in progress from
			// reaching scripts.
			synchronized (lock) {
				callbackFunction = null;
			}
			context = null;
			jsBridge = null;
			// With instance cleared, the next getInstance builds a new monitor and registers new
			// receivers.
			instance = null;
		}
	}

	public void setBroadcastReceivedCallback(String callback) {
		synchronized (lock) {
			callbackFunction = callback;
		}
	}

	/**
	 * The argument is ignored; whatever callback is current gets cleared.
	 */
	public void unsetBroadcastReceivedCallback(String callback) {
		synchronized (lock) {
			callbackFunction = null;
		}
	}

}
