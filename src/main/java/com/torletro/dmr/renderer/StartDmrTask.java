/*
 * Does the actual renderer start on a pool thread while holding DmrRenderer.lock. It checks for a
 * network interface, creates the engine, SSDP advertiser and HTTP server if no engine exists, and
 * then fails, schedules a retry, or binds the advertiser to the server port and reports success.
 * Each result goes to callbackName as a "DMR Start" JSON string. Every return path releases the
 * lock, and the outer catch releases it before rethrowing runtime errors.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.json.ResultJson;
import com.torletro.dms.json.JsonException;
import com.torletro.dms.spark.core.ssdp.DmsAdvertiser;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;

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
        Logger.log("UPnPMediaRenderer", "[startDMRTask] start!");
        // Held until each return below, so stopDMR cannot run between creating and starting the
        // objects.
        DmrRenderer.lock.lock();
        try {
        ResultJson resultJs = new ResultJson();
        // With no interface the task fails before creating anything.
        int interfaceNum = NetUtil.getInterfaceCount();
        if (interfaceNum == 0) {
            try {
                resultJs.put("Status", "Fail");
                resultJs.put("Reason", "No available network interface");
            } catch (JsonException exception) {
            }
            String[] result = {"DMR Start", resultJs.toString()};
            outer.jsBridge.AddJSFunction(callbackName, result);
            outer.state = "Stopped";
            DmrRenderer.lock.unlock();
            return;
        }
        // A null engine means a first start or a start after stopDMR; otherwise the existing
        // server and advertiser are reused.
        if (DmrRenderer.engine == null) {
            Logger.log("UPnPMediaRenderer", "[startDMR] m_DMREngine == null.");
            // start DMR service
            DmrRenderer.engine = new DmrEngine(deviceName, outer.jsBridge);
            String uuid = DmrEngine.getUuid();
            Logger.log("UPnPMediaRenderer", "[startDMR] uuid == " + uuid);
            outer.ssdpDevice = new DmsAdvertiser("DMR", uuid);
            outer.httpServer = new HttpServer(outer.jsBridge, DmrRenderer.engine);
        }

        // The engine is static but the server belongs to this renderer, so a second renderer can
        // find an engine already present and no server of its own; that case fails here.
        if (outer.httpServer == null) {
            outer.state = "Stopped";
            Logger.log("UPnPMediaRenderer", "[startDMR] m_HttpServer == null");
            try {
                resultJs.put("Status", "Fail");
                resultJs.put("Reason", "m_HttpServer == null");
            } catch (JsonException exception) {
                exception.printStackTrace();
            }
            String[] result = {"DMR Start", resultJs.toString()};
            outer.jsBridge.AddJSFunction(callbackName, result);
            // release thread lock
            DmrRenderer.lock.unlock();
            return;
        }

        // An already started server skips all setup and goes straight to the success report.
        if (!outer.httpServer.isStarted()) {
            // status 0: no network interface to bind the HTTP server to
            if (outer.httpServer.getStatus() == 0) {
                try {
                    resultJs.put("Status", "Fail");
                    resultJs.put("Reason", "No available network interface");
                } catch (JsonException exception) {
                }
                String[] result = {"DMR Start", resultJs.toString()};
                outer.jsBridge.AddJSFunction(callbackName, result);
                outer.state = "Stopped";
                DmrRenderer.lock.unlock();
                return;
            }

            // status -1: HTTP server not started yet, retry in 5 seconds
            if (outer.httpServer.getStatus() == -1) {
                DelayedStartTask delayedStartTask = new DelayedStartTask(outer, deviceName, callbackName);
                Logger.log("UPnPMediaRenderer", "[startDMR] HTTP Server not started.");
                outer.retryTimer.schedule(delayedStartTask, 5000);
                outer.state = "Starting";
                DmrRenderer.lock.unlock();
                return;
            }

            // update DMREngine parameters
            if (DmrRenderer.engine != null) {
                // The engine learns the server's current host and port before the service is
                // advertised.
                DmrEngine.setServerAddress(outer.httpServer.getHostAddress(), outer.httpServer.getPort());
            }

            if (outer.ssdpDevice != null) {
                // DmsAdvertiser.start opens the SSDP socket with its search and notify threads,
                // registers the M-SEARCH handler and starts the advertiser thread; it does nothing
                // when already started. The port is refreshed first on every start, so that SSDP
                // advertises the port the HTTP server is currently bound to.
                outer.ssdpDevice.setPort(String.valueOf(outer.httpServer.getPort()));
                outer.ssdpDevice.start();
            }
        }

        outer.state = "Started";

        Logger.log("UPnPMediaRenderer", "[startDMR] Success");
        try {
            resultJs.put("Status", "Success");
            resultJs.put("Name", deviceName);
            resultJs.put("Location", ("http://" + outer.httpServer.getHostAddress() + ":" + outer.httpServer.getPort()));
        } catch (JsonException exception) {
        }
        String[] result = {"DMR Start", resultJs.toString()};
        outer.jsBridge.AddJSFunction(callbackName, result);
        // release thread lock
        DmrRenderer.lock.unlock();
        } catch (RuntimeException | Error e) {
            DmrRenderer.lock.unlock();
            throw e;
        }
        Logger.log("UPnPMediaRenderer", "[startDMRTask] end!");
    }

}
