/*
 * Runs on the owner's thread pool to start the HTTP server and, when isDmsStart is set, the DMS
 * advertiser, holding serviceLock for the whole attempt. It creates the shared engine, access
 * control and HTTP handler on first use, starts the handler, sets the root URL and starts
 * advertising, then reports a JSON result to the JavaScript callback labelled "DMS Start" or "HTTP
 * Server Start". Failure paths mark HTTP Stopped and set pendingHttpRestart and networkChanging,
 * so the next Wi-Fi connect event seen by NetworkChangeReceiver starts the server again; an error
 * status instead schedules a retry after five seconds.
 */
package com.torletro.dms.access;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.ResultJson;
import com.torletro.dms.spark.core.ssdp.DmsAdvertiser;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;

import java.util.Timer;

final class StartServerTask implements Runnable {
	final UPnPMediaServer owner;
	private String serverName = "";
	/**
	 * Chooses the callback label and whether the DMS state is moved through Starting to Started.
	 */
	private boolean isDmsStart = false;
	private String callbackName;

	public StartServerTask(final UPnPMediaServer _owner,
			final String _serverName, final String _callbackName,
			final boolean _isDmsStart) {
		owner = _owner;
		callbackName = _callbackName;
		serverName = _serverName;
		isDmsStart = _isDmsStart;
	}

	public final void run() {
		// The lock is released by hand on each exit path rather than in a finally block; the catch
		// at the end releases it when an unchecked exception or Error escapes.
		UPnPMediaServer.serviceLock.lock();
		try {
		ResultJson res = new ResultJson();
		// If no network is available, it returns fail.
		if (NetUtil.getInterfaceCount() == 0) {
			try {
				res.put("Status", "Fail");
				res.put("Reason",
						"No available network interface");
			} catch (JsonException e1) {
			}

			// call by DMS start ?
			if (isDmsStart) {
				String _parameter[] = { "DMS Start", res.toString() };
				owner.webBridge.AddJSFunction(callbackName,
						_parameter);
				owner.setDmsState("Stopped");
			} else {
				String _parameter[] = { "HTTP Server Start", res.toString() };
				owner.webBridge.AddJSFunction(callbackName,
						_parameter);
			}

			// These three settings let a later Wi-Fi connect broadcast start HTTP again through
			// the receiver's pendingHttpRestart branch.
			owner.httpState = "Stopped";
			owner.pendingHttpRestart = true;
			owner.networkChanging = true;

			UPnPMediaServer.serviceLock.unlock();
		} else {
			owner.httpState = "Starting";
			// The engine, access control and HTTP handler are built only once until stopHttpServer
			// clears dmsConfig. The advertiser is created by the first DMS start, whether or not
			// this build happens in it.
			boolean advertiserCreated = false;
			if (UPnPMediaServer.dmsConfig == null) {
				UPnPMediaServer.accessManager = new AccessControl(owner.webBridge);
				UPnPMediaServer.dmsConfig = new MediaServer(serverName,
						owner.webBridge,
						UPnPMediaServer.accessManager);
				if (isDmsStart) {
					owner.setDmsState("Starting");

					String uuid = MediaServer.getUdn();
					Logger.log("startHTTPTask", "[startDMS] uuid == " + uuid);
					owner.advertiser = new DmsAdvertiser(
							"DMS", uuid);
				}

				owner.httpServer = new HttpServerHandler(
						UPnPMediaServer.dmsConfig);
			} else if (isDmsStart && owner.advertiser == null) {
				owner.setDmsState("Starting");
				MediaServer.setFriendlyName(serverName);

				String uuid = MediaServer.getUdn();
				Logger.log("startHTTPTask", "[startDMS] uuid == " + uuid);
				owner.advertiser = new DmsAdvertiser(
						"DMS", uuid);
				advertiserCreated = true;
			}

			// The else branch is taken when httpServer is null because dmsConfig survived
			// without it. An already running HTTP server is reused as it is.
			final boolean wasRunning = owner.httpServer != null
					&& owner.httpServer.isRunning();
			if (owner.httpServer != null) {
				// Start is skipped for an already running server; the !wasRunning guards below
				// keep the 0 out of both failure checks.
				int result = wasRunning ? 0 : owner.httpServer.startHttpServer();

				if (!wasRunning && result == owner.httpServer.statusStopped) {
					try {
						res.put("Status", "Fail");
						res.put("Reason",
								"No available network interface");
					} catch (JsonException e1) {
					}

					// call by DMS start ?
					if (isDmsStart) {
						String _parameter[] = { "DMS Start", res.toString() };
						owner.webBridge.AddJSFunction(callbackName,
								_parameter);
						owner.setDmsState("Stopped");
					} else {
						String _parameter[] = { "HTTP Server Start",
								res.toString() };
						owner.webBridge.AddJSFunction(callbackName,
								_parameter);
					}

					owner.httpState = "Stopped";
					owner.pendingHttpRestart = true;
					owner.networkChanging = true;

					UPnPMediaServer.serviceLock.unlock();
					return;
				} else if (!wasRunning && result == owner.httpServer.statusError) {
					RetryStartTask task = new RetryStartTask(owner,
							callbackName, isDmsStart);
					Logger.log(
							"startHTTPTask",
							"[startHTTP] HTTP Server not"
									+ " started.");
					owner.retryTimer = new Timer(
							"UPnPMediaServer Timer");
					owner.retryTimer.schedule(task, 5000);

					if (isDmsStart) {
						owner.setDmsState("Stopped");
					}
					owner.httpState = "Stopped";
					owner.pendingHttpRestart = true;
					owner.networkChanging = true;

					UPnPMediaServer.serviceLock.unlock();
					return;
				}

				if (UPnPMediaServer.dmsConfig != null) {
					MediaServer
							.setRootURL(owner.httpServer
									.getHost(),
									owner.httpServer
											.getPort());
				}
				// Advertising starts on a fresh HTTP start or when this call created the
				// advertiser, so with HTTP already running and the advertiser created by this DMS
				// start it still starts, while an existing advertiser on a running server is not
				// started again.
				if (owner.advertiser != null && (!wasRunning || advertiserCreated)) {
					owner.advertiser.start();
					owner.advertiser.port = owner.httpServer.getPort();
				}

				if (isDmsStart) {
					owner.setDmsState("Started");
				}

				owner.httpState = "Started";
				try {
					res.put("Status", "Success");
					res.put("Name", serverName);
					res.put("Location", "http://"
							+ owner.httpServer.getHost() + ":"
							+ owner.httpServer.getPort());
				} catch (JsonException e) {
				}
			} else {
				// Here dmsConfig exists without an HTTP handler; the failure goes through the
				// common callback below instead of returning early, and the flags ask for a
				// restart on the next Wi-Fi connect.
				try {
					res.put("Status", "Fail");
					res.put("Reason", "Cannot start HTTP Server");
				} catch (JsonException e) {
				}
				owner.pendingHttpRestart = true;
				owner.networkChanging = true;
			}

			// call by DMS start ?
			if (isDmsStart) {
				String _parameter[] = { "DMS Start", res.toString() };
				owner.webBridge.AddJSFunction(callbackName,
						_parameter);
			} else {
				String _parameter[] = { "HTTP Server Start", res.toString() };
				owner.webBridge.AddJSFunction(callbackName,
						_parameter);
			}

			UPnPMediaServer.serviceLock.unlock();
		}
		} catch (RuntimeException | Error e) {
			UPnPMediaServer.serviceLock.unlock();
			throw e;
		}
	}
}
