/*
 * Relays framed data from one accepted TCP connection as UDP datagrams sent to ports on the
 * loopback address. Each frame holds a 4-byte destination port, a 4-byte payload length and the
 * payload, read in that order with ByteUtil.readExactly and decoded by
 * ByteUtil.littleEndianToLong. Read failures reach the server's error listener only while the
 * handler is active, and interrupt clears that flag. On exit the handler closes both sockets,
 * flushes the server's log writer and removes itself from the server's handler set.
 */
package com.torletro.spark.bridge;

import android.util.Log;

import com.torletro.ads.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;

final class RelayHandler extends Thread {

  final RelayServer server;
  private boolean active = true;
  private Socket clientSocket;

  RelayHandler(RelayServer server, Socket socket) {

    super();
    this.server = server;
    this.setName(RelayServer.TAG + " Handler # " + socket.getRemoteSocketAddress());
    this.clientSocket = socket;
  }

  @Override
  public final void run() {

    InputStream clientInput = null;
    DatagramSocket datagramSocket = null;
    Socket client = this.clientSocket;

    try {

      clientInput = client.getInputStream();
      datagramSocket = new DatagramSocket();

      byte[] udpPort = new byte[4];
      byte[] length = new byte[4];
      byte[] ts = new byte[8192];
      byte[] data = new byte[8192];
      byte[] type = new byte[1];
      int streamType = 0;
      int size = 0;

      DecimalFormat df = new DecimalFormat("0.000");
      DecimalFormat sizeFormatter = new DecimalFormat("00000");
      InetAddress address = InetAddress.getByName("127.0.0.1");

      // A missing payload length leaves this block without the end-of-stream warning.
      readLoop:
      try {

        while (ByteUtil.readExactly(clientInput, 4, ts, udpPort) != null) {

          int port = (int) ByteUtil.littleEndianToLong(udpPort);

          if (ByteUtil.readExactly(clientInput, 4, ts, length) == null) {
            Log.w(RelayServer.TAG, "End of stream in byte for payload length.");
            break readLoop;
          }
          int dataLength = (int) ByteUtil.littleEndianToLong(length);
          // Both buffers hold 8192 bytes, so a length outside 0 to 8192, say 9000, throws and
          // leaves the loop through the catch below.
          if (dataLength < 0 || dataLength > data.length || dataLength > ts.length) {
            throw new IOException("Invalid payload length: " + dataLength);
          }

          if (ByteUtil.readExactly(clientInput, dataLength, ts, data) == null) {
            Log.e(RelayServer.TAG, "End of stream in byte for payload.");
            // A truncated payload is logged, but the loop goes on to read the next port field.
            continue;
          }

          // The type is taken once, from the second byte of the first payload, keeping its low 7
          // bits: 0xE1 gives 0x61.
          if (streamType == 0) {
            System.arraycopy(data, 1, type, 0, 1);
            streamType = (int) ByteUtil.bigEndianToLong(type) & 127;
          }

          // After interrupt the thread keeps reading until its stream ends, but it drops each
          // payload here.
          if (this.active) {
            datagramSocket.send(new DatagramPacket(data, dataLength, address, port));
          } else {
            Log.w(RelayServer.TAG, "Ignore packet cause of reset");
          }

          // Counts dropped payloads too.
          size += dataLength;

        }

        Log.w(RelayServer.TAG, "End of stream in byte for UDP port.");

      } catch (Exception ex) {
        Log.e(RelayServer.TAG, "Failed to read from input stream.", ex);

        RelayErrorListener listener = this.server.listener;
        // An interrupted handler stays silent, so a stop does not surface as an error.
        if (this.active && listener != null) {
          listener.onError(ex);
        }
      }

      Log.v(RelayServer.TAG, "Total size handled: " + size);

    } catch (Exception ex) {
      Log.e(RelayServer.TAG, "RelayHandler failure.", ex);
    } finally {

      if (clientInput != null) {
        try {
          clientInput.close();
        } catch (IOException ex) {
          Log.w(RelayServer.TAG, "Failed to close InputStream.");
        }
      }

      try {
        if (client != null && !client.isClosed()) {
          client.close();
        }
      } catch (IOException ex) {
        Log.w(RelayServer.TAG, "Failed to close TCP Socket.");
      }

      if (datagramSocket != null && !datagramSocket.isClosed()) {
        datagramSocket.close();
      }

      // Send remaining logs.
      if (this.server.logWriter != null) {
        try {
          this.server.logWriter.flush();
        } catch (Exception ex2) {
        }
      }

      // Leaving the set keeps stopAllHandlers from interrupting a finished thread.
      this.server.handlers.remove(this);
    }

  }

  @Override
  public final void interrupt() {
    this.active = false;
    super.interrupt();
  }

}
