/*
 * Wraps an accepted Socket so a request can read from it and post can write its answer and close
 * it.
 */
package com.torletro.dms.spark.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** A client connection of the HTTP server. */
public class HttpSocket {

    public final Socket socket;

    public HttpSocket(Socket socket) {
        this.socket = socket;
    }

    public boolean isOpen() {
        // False once closed or when never connected.
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Swallows IOException, so calling it again on a closed socket is harmless.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
