package com.torletro.dms.spark.core.ssdp;

import com.torletro.dms.spark.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * The UDP socket of SSDP (HTTP over multicast UDP): bound to port 1900 and joined to the group on
 * the interface, it receives searches and notifications and sends replies and multicasts. When the
 * port or the group cannot be had, it still sends (from a free port).
 */
public class HttpMuSocket {

    /**
     * SSDP's well-known UDP port; multicasts go to this port on the group.
     */
    public static final int SSDP_PORT = 1900;

    public DatagramSocket socket;

    private final String interfaceAddress;

    private final String groupAddress;

    public HttpMuSocket(String interfaceAddress, String group) {
        this.interfaceAddress = interfaceAddress;
        this.groupAddress = group;
        MulticastSocket ms = null;
        try {
            ms = new MulticastSocket(null);
            // Must come before bind, so other SSDP listeners on the same host can share port 1900.
            ms.setReuseAddress(true);
            ms.bind(new InetSocketAddress(SSDP_PORT));
            // Limits multicasts to a few router hops.
            ms.setTimeToLive(4);
            try {
                InetAddress local = InetAddress.getByName(interfaceAddress);
                NetworkInterface ni = NetworkInterface.getByInetAddress(local);
                // Null when the address belongs to no local interface; the group is then joined on
                // the system's default interface.
                if (ni != null) {
                    ms.setNetworkInterface(ni);
                    ms.joinGroup(new InetSocketAddress(InetAddress.getByName(group), SSDP_PORT), ni);
                } else {
                    ms.joinGroup(InetAddress.getByName(group));
                }
            } catch (IOException e) {
                // The socket stays bound to 1900 and is kept, so sending still works without the
                // group.
                Logger.warn("HttpMuSocket", "[HttpMuSocket] cannot join " + group + " on " + interfaceAddress + ": " + e.getMessage());
            }
            socket = ms;
        } catch (IOException e) {
            Logger.warn("HttpMuSocket", "[HttpMuSocket] cannot bind port " + SSDP_PORT + ": " + e.getMessage());
            // Closes the half-set-up socket, then falls back to a free port, which can send and
            // take replies but not searches to 1900.
            if (ms != null) {
                ms.close();
            }
            try {
                socket = new DatagramSocket();
            } catch (IOException e2) {
                // The socket stays null: send returns false and receive returns null.
                Logger.error("HttpMuSocket", e2);
            }
        }
    }

    private DatagramPacket receive() {
        if (socket == null) {
            return null;
        }
        // Longer datagrams are cut to 2048 bytes.
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            socket.receive(packet);
            return packet;
        } catch (IOException e) {
            return null;
        }
    }

    /** Waits for the next packet (a search or a notification); null once the socket is closed. */
    public DatagramPacket receiveSearchPacket() {
        return receive();
    }

    /**
     * Reads the same socket as receiveSearchPacket, so two callers share one packet stream.
     */
    public DatagramPacket receiveNotifyPacket() {
        return receive();
    }

    /** Sends the text to remoteHost:remotePort. */
    public boolean send(String remoteHost, int remotePort, String data) {
        if (socket == null) {
            return false;
        }
        try {
            byte[] bytes = data.getBytes("UTF-8");
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(remoteHost), remotePort));
            return true;
        } catch (IOException e) {
            Logger.debug("HttpMuSocket", "[send] " + remoteHost + ":" + remotePort + " " + e.getMessage());
            return false;
        }
    }

    /** Answers a search: sends the text to the searcher. */
    public boolean respond(String remoteHost, int remotePort, String data) {
        return send(remoteHost, remotePort, data);
    }

    /** Sends the text to the group on the SSDP port. */
    public boolean sendMulticast(String group, String data) {
        return send(group, SSDP_PORT, data);
    }

    public String getLocalAddress() {
        return interfaceAddress;
    }

    public String getMulticastAddress() {
        return groupAddress;
    }

    /**
     * Unblocks any thread waiting in receive.
     */
    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
