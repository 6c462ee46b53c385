/*
 * Wraps the library HTTP server for the renderer, opening it on the network interface address and
 * routing each request by method to DmrEngine. getStatus is the only path that starts it: while no
 * server runs, each call tries again and caches the result, and while one runs it returns the
 * cached 1. stop drops the server so the next getStatus opens a new one. Host and port are read
 * from the running server.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpRequestListener;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;
import com.torletro.jsbridge.JsBridge;

import java.io.IOException;

/**
 * The renderer's HTTP server: description GETs, SOAP control POSTs and GENA requests, passed to
 * DmrEngine. getStatus starts it on the first call, and again while it is not running: 1 is
 * started, 0 no network interface, -1 an error (StartDmrTask then retries later).
 */
final class HttpServer implements HttpRequestListener {
    private com.torletro.dms.spark.http.HttpServer server = null;
    private int status = -1;

    HttpServer(JsBridge bridge, DmrEngine engine) {
    }

    final boolean isStarted() {
        return server != null && server.isRunning();
    }

    final int getStatus() {
        if (!isStarted()) {
            status = start();
        }
        return status;
    }

    private int start() {
        // Returns before any socket is opened when no interface exists.
        if (NetUtil.getInterfaceCount() == 0) {
            Logger.warn("DMRHttpServer", "[start] No available network interface!");
            return 0;
        }
        try {
            com.torletro.dms.spark.http.HttpServer s = new com.torletro.dms.spark.http.HttpServer();
            s.open(NetUtil.getInterfaceAddress());
            s.addRequestListener(this);
            s.start();
            // Assigned only after start succeeds, so a failed attempt leaves the field as it was
            // and isStarted never sees a half-opened server.
            server = s;
            return 1;
        } catch (Exception e) {
            Logger.warn("DMRHttpServer", "[start] exception: " + e.getMessage());
            return -1;
        }
    }

    final String getHostAddress() {
        // "" before a successful start and after stop.
        return server == null ? "" : server.getHost();
    }

    final int getPort() {
        // 0 before a successful start and after stop.
        return server == null ? 0 : server.getPort();
    }

    final void stop() throws IOException {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public final void httpRequestReceived(HttpRequest request) {
        String uri = request.getUri();
        if (uri == null || uri.length() == 0) {
            request.sendStatus(400);
        } else if (request.isGetRequest() || request.isHeadRequest()) {
            // HEAD takes the same path as GET.
            DmrEngine.handleDescriptionRequest(request);
        } else if (request.isMethod("POST")) {
            // A POST without a SOAPACTION header is not a control call and gets 400.
            if (request.hasHeader("SOAPACTION")) {
                DmrEngine.handleControlRequest(request);
            } else {
                request.sendStatus(400);
            }
        } else if (request.isMethod("SUBSCRIBE") || request.isUnsubscribeRequest()) {
            DmrEngine.handleEventRequest(new SubscriptionRequest(request));
        } else {
            request.sendStatus(400);
        }
    }
}
