package com.torletro.dms.spark.http;

import com.torletro.dms.spark.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A small HTTP server: open binds an address (on a free port), start accepts connections, and
 * each connection runs on its own thread, where its request is read and passed to the listeners.
 * The connection stays open until the request is answered (HttpRequest.post), which closes it.
 */
public class HttpServer implements Runnable {

    private ServerSocket serverSocket = null;

    private Thread acceptThread = null;

    /**
     * A Vector, so adding a listener is synchronized with other calls.
     */
    private final Vector<HttpRequestListener> listeners = new Vector<HttpRequestListener>();

    /** Binds the address on a free port. */
    public void open(String address) throws IOException {
        open(address, 0);
    }

    /** Binds the address on the port (0: a free port). */
    public void open(String address, int port) throws IOException {
        // Set before bind so a restart can rebind a port still in TIME_WAIT.
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        serverSocket = socket;
    }

    public void addRequestListener(HttpRequestListener listener) {
        listeners.add(listener);
    }

    public void start() {
        acceptThread = new Thread(this, "HttpServer/" + getHost() + ":" + getPort());
        acceptThread.start();
    }

    public void stop() {
        Thread t = acceptThread;
        // Cleared first so the loop in run stops at its next check.
        acceptThread = null;
        if (serverSocket != null) {
            try {
                // Closing the socket makes a blocked accept throw, which ends run.
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        if (t != null) {
            t.interrupt();
            // A thread blocked in accept() keeps the listening socket open until it returns.
            try {
                t.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt status after an interrupted join.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return acceptThread != null && serverSocket != null && !serverSocket.isClosed();
    }

    public String getHost() {
        return serverSocket == null ? "" : serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        ServerSocket server = serverSocket;
        // Ends when stop clears acceptThread, a newer start replaces it, or the socket closes.
        while (acceptThread == Thread.currentThread() && server != null && !server.isClosed()) {
            final Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                break;
            }
            // One thread per connection, with no upper limit.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(client);
                }
            }, "HttpServer client " + client.getRemoteSocketAddress()).start();
        }
    }

    private void handle(Socket client) {
        HttpSocket connection = new HttpSocket(client);
        HttpRequest request;
        try {
            // 30 s per read; a timeout is an IOException, so a silent client's connection is just
            // closed.
            client.setSoTimeout(30000);
            request = HttpRequest.read(connection);
        } catch (IOException e) {
            connection.close();
            return;
        } catch (RuntimeException e) {
            Logger.warn("HttpServer", "[handle] bad request: " + e);
            connection.close();
            return;
        }
        // The client closed before sending a request line.
        if (request == null) {
            connection.close();
            return;
        }
        for (HttpRequestListener listener : listeners) {
            try {
                listener.httpRequestReceived(request);
            } catch (RuntimeException e) {
                Logger.error("HttpServer", e);
                // Takes effect only if no listener has answered yet; otherwise post returns false.
                request.sendInternalServerError(String.valueOf(e));
            }
        }
    }
}
