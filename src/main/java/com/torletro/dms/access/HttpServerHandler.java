/*
 * Accepts requests from an HttpServer it owns and routes them by method to the shared MediaServer
 * controller. GET and HEAD go to streaming, POST carrying a SOAPACTION header goes to control,
 * SUBSCRIBE and unsubscribe go to eventing, and anything else gets 400. The state string gates
 * this routing: unless it is exactly "Started", only GET or HEAD requests whose query has lpt=1
 * get through, and all others are rejected. startHttpServer binds the server to the interface
 * address from NetUtil and registers this handler as its listener, and stop tears down both the
 * server and the controller.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpRequestListener;
import com.torletro.dms.spark.http.HttpServer;
import com.torletro.dms.spark.http.Parameter;
import com.torletro.dms.spark.http.ParameterList;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;

/**
 * @class HttpServerHandler
 * 
 * Implementations of HTTP Server.
 */
final class HttpServerHandler implements HttpRequestListener
{

    /**
     * Static, so every constructor call replaces the one shared reference, and stop() clears it
     * for all instances.
     */
    private static MediaServer controller = null;

    private HttpServer httpServer = new HttpServer();

    /**
     * Any value other than "Started", including this initial one, puts httpRequestReceived into
     * LocalPlayTo-only mode.
     */
    private String state = "Stopped";

    public final int statusStarted = 1;

    public final int statusError = -1;

    public final int statusStopped = 0;

    public HttpServerHandler(MediaServer _controller)
    {
        controller = _controller;
    }

    /**
     * Save the state of DMS (including LPT).
     * 
     * @notice
     *         Request is rejected if DMS state is Stopped.
     */
    public final void setState(String _state)
    {
        state = _state;
    }

    /**
     * @return statusError, statusStarted, statusStopped
     * 
     * Start HTTP server.
     */
    public final int startHttpServer()
    {
        int statusCode = statusError;
        try {
            // With no network interface there is nothing to bind, so the result is statusStopped
            // (0), kept apart from the statusError (-1) that any exception below produces.
            if (NetUtil.getInterfaceCount() == 0) {
                Logger.warn("UPnPHttpServer", "[startHttpServer] No available network interface!");
                statusCode = statusStopped;
            }
            else {
                String interfaceName = NetUtil.getInterfaceAddress();
                httpServer.open(interfaceName);
                httpServer.addRequestListener(this);
                httpServer.start();
                statusCode = statusStarted;
            }
        } catch (Exception e) {
            Logger.warn("UPnPHttpServer", "[startHttpServer] exception: " + e.getMessage());
            statusCode = statusError;
        }
        return statusCode;
    }

    /**
     * Stop HTTP server.
     */
    public final void stop() throws java.io.IOException
    {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        // Stopping also shuts down the controller, and clearing both references makes a repeated
        // stop() do nothing.
        if (controller != null) {
            controller.shutdown();
            controller = null;
        }
    }

    public final boolean isRunning()
    {
        return httpServer.isRunning();
    }

    public final String getHost()
    {
        return httpServer.getHost();
    }

    public final String getPort()
    {
        return Integer.toString(httpServer.getPort());
    }

    /**
     * Callback to get a request of HTTP port.
     * 
     * @param request
     *            The request need to be processed.
     */
    @Override
    public final void httpRequestReceived(HttpRequest request)
    {
        // Set only when the query string carries lpt with the exact value "1", and used only to
        // let a request past the stopped-state gate.
        boolean lpt = false;

        if (!state.equals("Started")) {
            if (request.isGetRequest() || request.isHeadRequest()) {
                ParameterList param = new ParameterList();
                String requestUri = request.getUri();
                if (requestUri != null) {
                    int index = requestUri.indexOf('?');
                // Scans name=value pairs after '?', split on '&'. For "/a?x=1&lpt=1", index is 2
                // and the '=' at 4 gives name "x". The next '&' at 6 gives value "1". The '=' at
                // 10 then gives "lpt", and with no further '&' its value runs to the end, "1", and
                // index -1 ends the loop.
                if (index >= 0) {
                    while (index > 0) {
                        int equalSign = requestUri.indexOf('=', index + 1);
                        // Parsing stops once no '=' remains after the current position.
                        if (equalSign < 0) {
                            break;
                        }
                        String value;
                        String name;

                        name = requestUri.substring(index + 1, equalSign);
                        index = requestUri.indexOf('&', equalSign + 1);
                        value = requestUri.substring(equalSign + 1,
                                (index > 0 ? index : requestUri.length()));
                        param.add(new Parameter(name, value));
                    }
                }
                }
                String modeString = param.getValue("lpt");
                if (modeString.equals("1")) {
                    lpt = true;
                }
            }
            // POST, SUBSCRIBE and every other method never set lpt, so they are always rejected
            // while not started.
            if (!lpt) {
                request.reject("DMS status is stopped, only accept LocalPlayTo URI.");
                return;
            }
        }

        if (request.isGetRequest() || request.isHeadRequest()) {
            String uri = request.getUri();
            // An empty or missing URI gets 400 before the controller sees it.
            if (uri == null || uri.length() == 0) {
                request.sendStatus(400);
            }
            else if (controller != null) {
                controller.handleStreamingRequest(request);
            }
        }
        else if (request.isMethod("POST")) {
            // A POST is treated as a SOAP control call only when the SOAPACTION header is present;
            // otherwise it is answered with 400.
            if (request.hasHeader("SOAPACTION")) {
                if (controller != null) {
                    controller.handleControlRequest(request);
                }
            }
            else
                request.sendStatus(400);
        }
        else if (request.isMethod("SUBSCRIBE") || request.isUnsubscribeRequest()) {
            // Subscribe and unsubscribe take the same path, each wrapped in a SubscriptionRequest.
            SubscriptionRequest eventRequest = new SubscriptionRequest(request);
            if (controller != null) {
                controller.handleEventRequest(eventRequest);
            }
        }
        else
            request.sendStatus(400);
    }
}
