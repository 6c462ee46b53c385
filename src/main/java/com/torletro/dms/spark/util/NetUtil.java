package com.torletro.dms.spark.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network interface helper: the servers bind the IPv4 address of the first usable interface
 * (the Wi-Fi one, or the hotspot one while wifiApEnabled is set).
 */
public final class NetUtil {

    /** Set by the caller when the device runs a Wi-Fi hotspot; the hotspot interface is then preferred. */
    public static boolean wifiApEnabled = false;

    /** When set, this address is used instead of the device's interfaces (tests bind 127.0.0.1). */
    public static String overrideAddress = null;

    private NetUtil() {
    }

    private static List<String> getAddresses() {
        List<String> result = new ArrayList<String>();
        // With an override, the device's interfaces are not enumerated at all.
        if (overrideAddress != null) {
            result.add(overrideAddress);
            return result;
        }
        List<String> others = new ArrayList<String>();
        try {
            List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : ifaces) {
                // Down interfaces and loopback interfaces are skipped.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                String name = ni.getName();
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Only non-loopback IPv4 addresses count; IPv6 addresses are dropped.
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) {
                        continue;
                    }
                    // With the hotspot on, names starting "ap", "swlan" or "wlan" are preferred;
                    // otherwise only "wlan".
                    boolean preferred = wifiApEnabled ? (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("wlan"))
                            : name.startsWith("wlan");
                    if (preferred) {
                        result.add(addr.getHostAddress());
                    } else {
                        others.add(addr.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            Logger.warn("NetUtil", "[getAddresses] " + e.getMessage());
        } catch (NullPointerException e) {
            // no interfaces at all
        }
        // Preferred addresses, in enumeration order, come before all others. Index 0 is a
        // preferred one whenever any exists.
        result.addAll(others);
        return result;
    }

    public static int getInterfaceCount() {
        // Enumerates the interfaces again on every call; an override always counts as 1.
        return getAddresses().size();
    }

    /** @return the address of the first usable interface, or "" when there is none. */
    public static String getInterfaceAddress() {
        List<String> addrs = getAddresses();
        return addrs.isEmpty() ? "" : addrs.get(0);
    }
}
