package com.torletro.dmr.renderer;

import com.torletro.dmr.json.JsonData;
import com.torletro.dmr.json.JsonDataException;
import com.torletro.dmr.spark.upnp.ssdp.SearchResponder;
import com.torletro.dmr.spark.upnp.ssdp.SsdpDevice;
import com.torletro.dmr.spark.upnp.ssdp.SsdpSocket;
import com.torletro.dmr.spark.util.LogUtil;
import com.torletro.dmr.spark.util.NetworkUtil;

/**
 * Runs on the pool thread. It builds the engine, SSDP device and HTTP server, reports "DMR Start"
 * through the callback, and holds the shared lock for the whole attempt.
 */
final class StartDmrTask
                implements Runnable {
    private String callbackName;
    private String deviceName;
    final DmrRenderer outer;

    public StartDmrTask(DmrRenderer renderer, String deviceName, String callbackName) {
        outer = renderer;
        this.deviceName = deviceName;
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        LogUtil.log("UPnPMediaRenderer", "[startDMRTask] start!");
        DmrRenderer.lock.acquire();
        JsonData resultJs = new JsonData();
        // Failing early here keeps the DMR from advertising when no interface is available.
        int interfaceNum = NetworkUtil.getInterfaceCount();
        if (interfaceNum == 0) {
            try {
                resultJs.put("Status", "Fail");
                resultJs.put("Reason", "No available network interface");
            } catch (JsonDataException exception) {
            }
            String[] result = {"DMR Start", resultJs.toString()};
            outer.jsBridge.AddJSFunction(callbackName, result);
            outer.state = "Stopped";
            DmrRenderer.lock.release();
            return;
        }
        // Objects are created only when no engine exists. After a stop they are rebuilt together,
        // so a new uuid is fetched and used for the SSDP device.
        if (DmrRenderer.engine == null) {
            LogUtil.log("UPnPMediaRenderer", "[startDMR] m_DMREngine == null.");
            // start DMR service
            DmrRenderer.engine = new DmrEngine(deviceName, outer.jsBridge);
            String uuid = DmrEngine.getUuid();
            LogUtil.log("UPnPMediaRenderer", "[startDMR] uuid == " + uuid);
            outer.ssdpDevice = new SsdpDevice("DMR", uuid);
            outer.httpServer = new HttpServer(outer.jsBridge, DmrRenderer.engine);
        }

        if (outer.httpServer == null) {
            outer.state = "Stopped";
            LogUtil.log("UPnPMediaRenderer", "[startDMR] m_HttpServer == null");
            try {
                resultJs.put("Status", "Fail");
                resultJs.put("Reason", "m_HttpServer == null");
            } catch (JsonDataException exception) {
                exception.printStackTrace();
            }
            String[] result = {"DMR Start", resultJs.toString()};
            outer.jsBridge.AddJSFunction(callbackName, result);
            // release thread lock
            DmrRenderer.lock.release();
            return;
        }

        if (!outer.httpServer.isStarted()) {
            // status 0: no network interface to bind the HTTP server to
            if (outer.httpServer.getStatus() == 0) {
                try {
                    resultJs.put("Status", "Fail");
                    resultJs.put("Reason", "No available network interface");
                } catch (JsonDataException exception) {
                }
                String[] result = {"DMR Start", resultJs.toString()};
                outer.jsBridge.AddJSFunction(callbackName, result);
                outer.state = "Stopped";
                DmrRenderer.lock.release();
                return;
            }

            // status -1: HTTP server not started yet, retry in 5 seconds
            if (outer.httpServer.getStatus() == -1) {
                DelayedStartTask delayedStartTask = new DelayedStartTask(outer, deviceName, callbackName);
                LogUtil.log("UPnPMediaRenderer", "[startDMR] HTTP Server not started.");
                // retryTimer is set by startDMR. uninit nulls it, so a task that runs after uninit
                // will fail here.
                outer.retryTimer.schedule(delayedStartTask, 5000);
                outer.state = "Starting";
                DmrRenderer.lock.release();
                return;
            }

            // update DMREngine parameters
            if (DmrRenderer.engine != null) {
                DmrEngine.setServerAddress(outer.httpServer.getHostAddress(), outer.httpServer.getPort());
            }

            if (outer.ssdpDevice != null) {
                SsdpDevice device = outer.ssdpDevice;
                // The socket is opened only once per SsdpDevice. On later starts that reuse the
                // device, only the port is refreshed.
                if (device.socket == null) {
                    boolean socketOpened;
                    if (NetworkUtil.getInterfaceCount() > 0) {
                        device.socket = new SsdpSocket(NetworkUtil.getNetworkInterface());
                        SsdpSocket ssdpSocket = device.socket;
                        StringBuffer socketDescription = new StringBuffer("");
                        String localAddress = ssdpSocket.getLocalAddress();
                        if (localAddress != null && localAddress.length() > 0) {
                            socketDescription.append(ssdpSocket.getLocalAddress()).append(':');
                            socketDescription.append(ssdpSocket.socket.getLocalPort()).append(" -> ");
                            socketDescription.append(ssdpSocket.getGroupAddress());
                        }
                        StringBuffer searchThreadName = new StringBuffer("SSDP Device Search Responder/")
                                .append(socketDescription.toString());
                        // The search and notify threads share one SsdpSocket runnable. Both are
                        // started before the M-SEARCH handler is registered, so a request that
                        // arrives in between has no handler.
                        ssdpSocket.searchThread = new Thread(ssdpSocket, searchThreadName.toString());
                        ssdpSocket.searchThread.start();
                        StringBuffer notifyThreadName = new StringBuffer("SSDP Notify Receiver/")
                                .append(socketDescription.toString());
                        ssdpSocket.notifyThread = new Thread(ssdpSocket, notifyThreadName.toString());
                        ssdpSocket.notifyThread.start();
                        socketOpened = true;
                    } else {
                        socketOpened = false;
                    }
                    if (socketOpened) {
                        device.searchResponder = new SearchResponder(device, (byte) 0);
                        SsdpSocket ssdpSocket = device.socket;
                        SearchResponder responder = device.searchResponder;
                        // Handlers are keyed by the upper-case request line, and the key's
                        // toUpperCase() leaves it unchanged.
                        ssdpSocket.handlers.put("M-SEARCH * HTTP/1.1".toUpperCase(), responder);
                    }
                    StringBuffer advertiserThreadName = new StringBuffer("SSDP Device Advertiser/");
                    // This line assumes the socket exists. When no interface is available,
                    // socketOpened is false, device.socket stays null, and this throws.
                    String localAddress = device.socket.getLocalAddress();
                    if (localAddress != null && localAddress.length() > 0) {
                        advertiserThreadName.append(device.socket.getLocalAddress()).append(':');
                        advertiserThreadName.append(device.socket.socket.getLocalPort()).append(" -> ");
                        advertiserThreadName.append(device.socket.getGroupAddress());
                    }
                    device.initAdvertiser();
                    device.advertiserThread = new Thread(device, advertiserThreadName.toString());
                    device.advertiserThread.start();
                }
                // Runs on every start so that SSDP advertises the port the HTTP server is
                // currently bound to.
                outer.ssdpDevice.port = outer.httpServer.getPort();
            }
        }

        // The HTTP server is already running at this point. That covers both a fresh start and a
        // restart that reuses a live server.
        outer.state = "Started";

        LogUtil.log("UPnPMediaRenderer", "[startDMR] Success");
        try {
            resultJs.put("Status", "Success");
            resultJs.put("Name", deviceName);
            resultJs.put("Location", ("http://" + outer.httpServer.getHostAddress() + ":" + outer.httpServer.getPort()));
        } catch (JsonDataException exception) {
        }
        String[] result = {"DMR Start", resultJs.toString()};
        outer.jsBridge.AddJSFunction(callbackName, result);
        // release thread lock
        DmrRenderer.lock.release();
        LogUtil.log("UPnPMediaRenderer", "[startDMRTask] end!");
    }

}
