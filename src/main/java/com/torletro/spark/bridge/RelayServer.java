/*
 * Single shared TCP relay endpoint on the loopback address that gives each accepted connection its
 * own RelayHandler thread and tracks live handlers in a synchronized set. start stops any earlier
 * listener, binds a port and runs an accept loop on a new thread, while stop interrupts that
 * thread and closes the server socket. stopAllHandlers interrupts every tracked handler and clears
 * the error listener, which setListener then replaces. Every public method except the two getters
 * is synchronized on the instance.
 */
package com.torletro.spark.bridge;

import android.util.Log;

import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RelayServer {

  static final String TAG = RelayServer.class.getSimpleName();
  private static RelayServer instance = new RelayServer();
  /**
   * Listening port.
   */
  private int port = 0;
  /**
   * TCP server socket.
   */
  ServerSocket serverSocket = null;
  /**
   * Main loop
   */
  private Thread thread = null;
  /**
   * Relay error listener.
   */
  RelayErrorListener listener = null;
  /**
   * A set containing all handler threads. handlers are added after received socket connection and removed after
   * connection has been finished.
   */
  Set handlers = Collections.synchronizedSet(new HashSet());
  /**
   * A writer flushed when a handler finishes.
   */
  FileWriter logWriter = null;

  private RelayServer() {
  }

  public static RelayServer getInstance() {
    return instance;
  }

  /**
   * Gets the port.
   *
   * @return the port
   */
  public final int getPort() {
    return port;
  }

  public final synchronized void start() {
    try {
      stop();

      InetAddress addr = InetAddress.getByName("127.0.0.1");

      // Bind any port and let OS choose
      this.serverSocket = new ServerSocket(port, 0, addr);
      // port is normally 0 here, so the OS picks a free port, and its number is read back for
      // getPort.
      port = serverSocket.getLocalPort();

      Log.v(TAG, "Bind to port: " + port);

      this.thread = new Thread(TAG + " Listener # " + port) {

        private boolean running = true;

        @Override
        public final void run() {
          try {
            while (running) {

              // accept blocks, and clearing running does not wake it; closing serverSocket in stop
              // makes it throw and ends the loop.
              Socket socket = serverSocket.accept();
              Log.v(TAG, "accept socket from " + socket.getRemoteSocketAddress().toString());
              Thread handler = new RelayHandler(RelayServer.this, socket);
              handler.start();
              handlers.add(handler);
            }
          } catch (Exception ex) {
            // A socket closed by stop is expected, so it is only warned about.
            if ("Socket closed".equals(ex.getMessage())) {
              Log.w(TAG, "TCP relay socket has been closed.");
            } else {
              Log.e(TAG, "Failed to accept TCP socket request.", ex);
            }
          }
        }

        @Override
        public final void interrupt() {
          running = false;
          super.interrupt();
        };
      };

      this.thread.start();

    } catch (Exception ex) {
      Log.e(TAG, "Failed to start relay service.", ex);
      // Releases a socket that was bound before the failure.
      stop();
    }
  }

  public final synchronized void setListener(RelayErrorListener errorListener) {

    // Handlers serving the old listener are interrupted first so they stop reporting;
    // stopAllHandlers nulls the listener, and then the new one is set.
    stopAllHandlers();
    this.listener = errorListener;
  }

  public final synchronized void stopAllHandlers() {

    Set handlers = this.handlers;
    // Iterates a copy because handlers remove themselves from the set as they finish.
    Iterator iterator = Arrays.asList(handlers.toArray()).iterator();
    while (iterator.hasNext()) {
      Thread handler = (Thread) iterator.next();
      handler.interrupt();
    }

    this.listener = null;
  }

  public final synchronized void stop() {

    if (thread != null) {
      thread.interrupt();
      thread = null;
    }

    if (this.serverSocket != null) {
      try {
        this.serverSocket.close();
        this.serverSocket = null;
        this.port = 0;
      } catch (Exception ex) {
        Log.e(TAG, "Failed to close relay service.", ex);
      }

    }
  }

}
