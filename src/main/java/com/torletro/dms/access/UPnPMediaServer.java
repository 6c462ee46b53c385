/*
 * Bridges a JavaScript web UI to the media server: each public call either answers at once through
 * webBridge.AddJSFunction or hands work to a shared five-thread pool with a three-slot queue. The
 * engine, access control and lock are static, so every instance shares one server, while the
 * string states dmsState and httpState, the HTTP handler, advertiser and retry timer belong to the
 * instance and are updated by StartServerTask and NetworkChangeReceiver. Starting the DMS goes
 * through startHttpServer when HTTP is stopped, and stopHttpServer tears down the pool, handler,
 * engine, access control and advertiser under serviceLock.
 */
package com.torletro.dms.access;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.torletro.jsbridge.JsBridge;
import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.ResultJson;
import com.torletro.dms.spark.core.ssdp.DmsAdvertiser;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;
import com.torletro.dms.spark.util.ServiceLock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class UPnPMediaServer {
	/**
	 * Set by StartServerTask on first start and nulled by stopHttpServer; the static getters and
	 * setters below return defaults or do nothing while it is null.
	 */
	static MediaServer dmsConfig = null;
	static AccessControl accessManager = null;
	/**
	 * Held by StartServerTask for a whole start attempt and by stopHttpServer and stopDms while
	 * they change shared state.
	 */
	static ServiceLock serviceLock = new ServiceLock();
	/**
	 * Shared by every pool this class creates: with five threads busy, further tasks wait here, so
	 * five running plus three queued is the limit and a ninth concurrent task is rejected.
	 */
	private static ArrayBlockingQueue taskQueue = new ArrayBlockingQueue(3);
	private static ThreadPoolExecutor threadPool = null;

	String dmsState;
	String httpState;
	JsBridge webBridge = null;
	HttpServerHandler httpServer = null;
	DmsAdvertiser advertiser = null;
	Timer retryTimer = null;
	private Activity activity = null;
	private String serverName = null;
	String callbackName = null;
	private BroadcastReceiver networkReceiver = null;
	boolean networkChanging = false;
	boolean pendingHttpRestart = false;
	boolean pendingDmsRestart = false;

	public UPnPMediaServer(JsBridge _webBridge) {
		dmsState = "Stopped";
		httpState = "Stopped";
		// httpServer is still null here, so this call only sets the field.
		setDmsState(dmsState);

		webBridge = _webBridge;
		activity = webBridge.getActivity();
		// Default callback, used when callers pass none and by the network receiver's restarts.
		callbackName = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		networkReceiver = new NetworkChangeReceiver(this);
		// destroy unregisters it from the same application context.
		activity.getApplicationContext().registerReceiver(networkReceiver,
				filter);
	}

	public final void destroy() {
		stopHttpServer();

		if (activity != null && networkReceiver != null) {
			activity.getApplicationContext().unregisterReceiver(
					networkReceiver);
			networkReceiver = null;
		}
	}

	void setDmsState(String state) {
		dmsState = state; // State: Started, Starting, Stopped
		// Keeps the HTTP handler's copy of the DMS state in step; before the handler exists only
		// the field changes.
		if (httpServer != null) {
			httpServer.setState(dmsState);
		}
	}

	public final String getDmsState() {
		return dmsState;
	}

	public final String getHttpState() {
		return httpState;
	}

	public static void setShareVideo(Boolean share) {
		if (dmsConfig != null) {
			dmsConfig.setShareVideo(share);
		}
	}

	public static void setShareAudio(Boolean share) {
		if (dmsConfig != null) {
			dmsConfig.setShareAudio(share);
		}
	}

	public static void setShareImage(Boolean share) {
		if (dmsConfig != null) {
			dmsConfig.setShareImage(share);
		}
	}

	/**
	 * The argument is not read; false is returned while no engine exists.
	 */
	public static Boolean isShareVideo(Boolean ignored) {
		Boolean retValue = false;
		if (dmsConfig != null) {
			retValue = dmsConfig.isShareVideo();
		}
		return retValue;
	}

	public static Boolean isShareAudio(Boolean ignored) {
		Boolean retValue = false;
		if (dmsConfig != null) {
			retValue = dmsConfig.isShareAudio();
		}
		return retValue;
	}

	public static Boolean isShareImage(Boolean ignored) {
		Boolean retValue = false;
		if (dmsConfig != null) {
			retValue = dmsConfig.isShareImage();
		}
		return retValue;
	}

	public static void answerAccessRequest(Boolean allow) {
		if (dmsConfig != null) {
			// notifyAccessRequest is static, so dmsConfig is checked only as a sign that the
			// engine is set up.
			MediaServer.notifyAccessRequest(allow);
		}
	}

	// Naming
	public final void setServerName(String name) {
		// The name is stored only while an engine exists; before that, startDms takes the name as
		// its argument.
		if (dmsConfig != null) {
			MediaServer.setFriendlyName(name);
			serverName = name;
		}
	}

	// HTTP Server
	public final void startHttpServer(String callback, Boolean callByStartDms) {
		if (callback == null || callback.length() == 0) {
			callback = this.callbackName;
		}

		ResultJson res = new ResultJson();

		if (httpState.equals("Started")) {
			try {
				res.put("Status", "Success");
				res.put("Location", "http://" + httpServer.getHost() + ":"
						+ httpServer.getPort());
			} catch (JsonException e) {
				e.printStackTrace();
			}
			String _parameter[] = { "HTTP Server Start", res.toString() };
			webBridge.AddJSFunction(callback, _parameter);
		} else {
			// The Wi-Fi hotspot flag on NetUtil is refreshed on every start attempt.
			if (isWifiApOn()) {
				NetUtil.wifiApEnabled = true;
			} else {
				NetUtil.wifiApEnabled = false;
			}

			// A pool shut down by stopHttpServer is replaced here, reusing the same static queue.
			if (threadPool == null || threadPool.isShutdown()) {
				threadPool = new ThreadPoolExecutor(5, 5, 2,
						TimeUnit.SECONDS, taskQueue);
			}

			try {
				// callByStartDms tells the task whether it was started by DMS start.
				threadPool.execute(new StartServerTask(this, serverName,
						callback, callByStartDms));
				// The callback is remembered only after the task is accepted, so a rejected start
				// keeps the previous default.
				if (callback != null && callback.length() != 0) {
					callbackName = callback;
				}
			} catch (RejectedExecutionException ex) {
				Logger.log(
						"UPnPMediaServer",
						"[startHTTPTask] startHTTPServer"
								+ " Exception");
				if (callByStartDms) {
					String _parameter[] = { "DMS Start", "Fail" };
					webBridge.AddJSFunction(callback, _parameter);
				} else {
					String _parameter[] = { "HTTP Server Start", "Fail" };
					webBridge.AddJSFunction(callback, _parameter);
				}
			}
		}
	}

	public final void stopHttpServer() {
		serviceLock.lock();
		if (httpState.equals("Stopped")) {
			String _parameter[] = { "HTTP Server Stop", "Stopped" };
			webBridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", _parameter);
			serviceLock.unlock();
		} else {
			if (threadPool != null) {
				// threadPool shutdown(), cancel all waiting tasks and interrupt
				// all working tasks.
				threadPool.shutdownNow();
				try {
					// Long.MAX_VALUE seconds makes the wait effectively unbounded, so this returns
					// only once every pool task has ended or this thread is interrupted.
					while (!threadPool.awaitTermination(
							Long.MAX_VALUE,
							TimeUnit.SECONDS)) {
						Logger.log(
								"UPnPMediaServer",
								"[stopHTTPServer] m_threadPool still has"
										+ " threads!");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				threadPool = null;
			}
			if (httpServer != null) {
				try {
					httpServer.stop();
				} catch (IOException e) {
					Logger.log(
							"UPnPMediaServer",
							"[stopHTTPServer] stopHTTPServer exception!"
							+ " " + e.getMessage());
					e.printStackTrace();
				}
			}
			// Clearing dmsConfig makes the next StartServerTask build a new engine, access control
			// and HTTP handler.
			if (dmsConfig != null) {
				MediaServer.shutdown();
				dmsConfig = null;
			}
			if (accessManager != null) {
				accessManager = null;
			}
			if (advertiser != null) {
				advertiser.stop();
				advertiser = null;
			}
			setDmsState("Stopped");
			httpState = "Stopped";

			ResultJson res = new ResultJson();
			try {
				res.put("Status", "Success");
			} catch (JsonException e) {
			}

			// Cancelling the timer drops any pending RetryStartTask, so a stopped server is not
			// started again five seconds later.
			if (retryTimer != null) {
				retryTimer.cancel();
				retryTimer.purge();
				retryTimer = null;
			}
			// The lock is released before the UI callback, as stopDms also does.
			serviceLock.unlock();

			String _parameter[] = { "HTTP Server Stop", res.toString() };
			webBridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", _parameter);
		}
	}
	
	/**
	 * Reuses the stored callback; newServerName is passed as the server name, and null or empty
	 * keeps the current name.
	 */
	public final void restartDms(String newServerName) {
		// When HTTP is running, startDms then only renames and re-advertises without touching the
		// HTTP server.
		stopDms();
		startDms(newServerName, callbackName);
	}

	// isWifiApEnabled is not public API, so it is looked up by reflection.
	private boolean isWifiApOn() {
		boolean isWifiAP = false;

		WifiManager wifi = (WifiManager) webBridge.getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		Method method;
		try {
			// If the lookup or the call fails, the exception is printed and false is returned.
			method = wifi.getClass().getMethod("isWifiApEnabled");

			if (method != null) {
				isWifiAP = (Boolean) method.invoke(wifi);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return isWifiAP;
	}

	// DMS Engine.
	public final void startDms(String _serverName, String callback) {
		ResultJson res = new ResultJson();

		if (dmsState.equals("Started")) {
			try {
				res.put("Status", "Success");
				res.put("Name", serverName);
				res.put("Location", "http://" + httpServer.getHost() + ":"
						+ httpServer.getPort());
			} catch (JsonException e) {
				e.printStackTrace();
			}
			String _parameter[] = { "DMS Start", res.toString() };
			webBridge.AddJSFunction(callback, _parameter);
		} else {
			// A null or empty name falls back to the last stored name, otherwise it replaces it;
			// startDms(null, cb) after startDms("Den", cb) reuses Den.
			if (_serverName == null || _serverName.length() == 0) {
				_serverName = serverName;
			} else {
				serverName = _serverName;
			}

			// With HTTP stopped, the whole start is handed to StartServerTask, which builds the
			// advertiser and reports the result asynchronously.
			if (httpState.equals("Stopped")) {
				startHttpServer(callback, true);
			} else {
				// With HTTP running, the DMS is brought up on the calling thread: rename, a new
				// advertiser on the HTTP port, then the Started state and callback.
				setDmsState("Starting");

				if (callback != null && callback.length() != 0) {
					callbackName = callback;
				}

				MediaServer.setFriendlyName(_serverName);
				String uuid = MediaServer.getUdn();

				advertiser = new DmsAdvertiser("DMS", uuid);
				if (advertiser != null) {
					advertiser.start();
					advertiser.setPort(httpServer.getPort());
				}

				setDmsState("Started");
				try {
					res.put("Status", "Success");
					res.put("Name", serverName);
					res.put("Location",
							"http://" + httpServer.getHost() + ":"
									+ httpServer.getPort());
				} catch (JsonException e) {
				}

				String _parameter[] = { "DMS Start", res.toString() };
				webBridge.AddJSFunction(callback, _parameter);
			}
		}
	}

	public final void stopDms() {
		serviceLock.lock();
		if (dmsState.equals("Stopped")) {
			String _parameter[] = { "DMS Stop", "Stopped" };
			webBridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", _parameter);
			serviceLock.unlock();
		} else {
			// Only the advertiser is stopped and dropped; the HTTP server, engine and access
			// control stay in place.
			if (advertiser != null) {
				advertiser.stop();
				advertiser = null;
			}
			setDmsState("Stopped");
			serviceLock.unlock();

			ResultJson res = new ResultJson();
			try {
				res.put("Status", "Success");
			} catch (JsonException e) {
			}

			String _parameter[] = { "DMS Stop", res.toString() };
			webBridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", _parameter);
		}
	}

	// AccessControl
	public static void setAutoAllow(Boolean autoAllow) {
		// setAutoAllow is static on AccessControl, so accessManager is checked only to ignore
		// calls before a start.
		if (accessManager != null) {
			AccessControl.setAutoAllow(autoAllow);
		}
	}

	public static Boolean isAutoAllow() {
		Boolean retValue = false;
		if (accessManager == null) {
			retValue = false;
		} else {
			retValue = AccessControl.getAutoAllow();
		}
		return retValue;
	}

	public static void allowMac(String mac) {
		if (accessManager != null) {
			accessManager.allow(mac);
		}
	}

	public static void denyMac(String mac) {
		if (accessManager != null) {
			accessManager.deny(mac);
		}
	}

	public static void clearAccessList() {
		if (accessManager != null) {
			accessManager.clear();
		}
	}

	/**
	 * threadPool is null after stopHttpServer or before the first start, and the request is then
	 * answered with an empty list.
	 */
	public final void requestAccessControlList(String callback) {
		try {
			// A shut-down pool rejects the task the same way, landing in the same catch.
			if (threadPool == null) {
				throw new RejectedExecutionException("no thread pool");
			}
			threadPool.execute(new AccessListTask(this, callback));
		} catch (RejectedExecutionException ex) {
			Logger.log("UPnPMediaServer", "[getAccessControlList] "
					+ "getAccessControlList Exception");
			// An empty string, not JSON, marks a failed list request, as AccessListTask also sends
			// when no access manager exists.
			String _parameter[] = { "getAccessControlList", "" };
			webBridge.AddJSFunction(callback, _parameter);
		}
	}

	public static String getLocalPlayToUri(String type, String objectId) {
		String retUrl = "";
		if (dmsConfig != null) {
			// An empty string is returned while no engine exists; otherwise the engine's URI
			// result is stringified as JSON.
			retUrl = ResultJson.stringify(MediaServer.getLocalPlayUri(type, objectId));
		}
		return retUrl;
	}

	public static String getLocalAlbumArtUri(String type, String objectId) {
		String retUrl = "";
		if (dmsConfig != null) {
			retUrl = ResultJson.stringify(MediaServer.getLocalAlbumArtUri(type, objectId));
		}
		return retUrl;
	}

}
