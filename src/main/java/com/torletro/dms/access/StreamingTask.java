/*
 * Posts one prepared response for a content request, then removes itself from the content
 * directory's clientThreads list, holding that list's lock while doing so. The remote host, port
 * and URI are captured at construction, so logging and matching never touch the request later.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.http.HttpSocket;
import com.torletro.dms.spark.util.Logger;

/**
 * This class implements a task that sends streaming content to the receiving client.
 */
final class StreamingTask implements Runnable {

    final ContentDirectory server;

    private String uri = "";
    private String host = "";
    private int port = 0;
    private HttpRequest request = null;
    private HttpResponse response = null;

    public StreamingTask(ContentDirectory server, HttpRequest request, HttpResponse response) {
        this.server = server;
        this.request = request;
        this.response = response;

        host = request.getRemoteAddress();
        port = request.getRemotePort();
        uri = request.getUri();
    }

    @Override
    public final void run() {
        Logger.log("ContentDirectory","[HttpStreamingTask][processRequest] start. (" +
                host + ":" + port + ", " + uri + ")");

        // If the socket is already closed, nothing is posted and the task only unregisters itself.
        HttpSocket socket = request.connection;
        // If the connection has been closed,
        // only unregister this task.
        if (!socket.isOpen()) {
            Logger.log("ContentDirectory","[HttpStreamingTask] Socket has closed! (" +
                    host + ":" + port + ", " + uri + ")");
            synchronized (this.server.clientThreads) {
                this.server.clientThreads.remove(this);
            }
            return;
        }

        boolean success = request.post(response);
        if (success == false)
            Logger.log("ContentDirectory","[HttpStreamingTask] Send response error! (" +
                    host + ":" + port + ", " + uri + ")");
        // The task unregisters whether or not the post succeeded, so the list never keeps finished
        // tasks.
        synchronized (this.server.clientThreads) {
            this.server.clientThreads.remove(this);
        }
        // Disable keep-alive here if the socket is still open.
        if (socket.isOpen()) {
            // Turns keep-alive off on a socket that is still open once the response has been sent.
            ContentDirectory.setSocketKeepAlive(request, false);
        }
    }

    /**
     * Matches on remote address and URI only, not on port, so a new connection from the same host
     * for the same URI also matches.
     */
    public final boolean matchesRequest(HttpRequest request) {
        return request.getRemoteAddress().equals(host) && request.getUri().equals(uri);
    }
}
