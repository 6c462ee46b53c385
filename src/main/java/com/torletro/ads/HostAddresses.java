/*
 * Counts and indexes the machine's network addresses by walking every interface and its addresses,
 * keeping those that pass the loopback, IPv4 and IPv6 filter set by the public flags.
 * countHostAddresses and getHostAddressAt use the same walk and filter. An index from 0 to count-1
 * therefore selects the same address, provided the flags and interfaces do not change between the
 * calls. A non-empty cachedAddress overrides both: the count becomes 1 and every index returns it.
 */
package com.torletro.ads;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class HostAddresses {

    /**
     * The defaults keep only non-loopback IPv4 addresses, so an interface with one IPv4 and one
     * IPv6 address counts once.
     */
    public static boolean includeLoopback = false;
    public static boolean excludeIpv6     = true;
    public static boolean excludeIpv4     = false;

    private static String cachedAddress = "";

    private static final boolean hasCachedAddress() {
        return (cachedAddress.length() > 0);
    }

    private static final boolean isAcceptableAddress(final InetAddress addr) {
        if (!includeLoopback && addr.isLoopbackAddress()) {
            return false;
        }

        if (excludeIpv6 && addr instanceof Inet6Address) {
            return false;
        }

        if (excludeIpv4 && addr instanceof Inet4Address) {
            return false;
        }

        return true;
    }

    public static final int countHostAddresses() {
        if (hasCachedAddress()) {
            return 1;
        }

        int count = 0;
        try {
            final Enumeration<NetworkInterface> iteratorNetworkInterface =
                    NetworkInterface.getNetworkInterfaces();

            while (iteratorNetworkInterface.hasMoreElements()) {
                final NetworkInterface networkInterface = iteratorNetworkInterface.nextElement();

                final Enumeration<InetAddress> iteratorInetAddress =
                        networkInterface.getInetAddresses();

                while (iteratorInetAddress.hasMoreElements()) {
                    final InetAddress inetAddress = iteratorInetAddress.nextElement();

                    if (isAcceptableAddress(inetAddress)) {
                        ++count;
                    }
                }
            }
        } catch (final Exception e) {
            // On failure the count reached so far is returned, after a warning is logged.
            LogHelper.logMessage("w", "HostInterface", e.getLocalizedMessage());
        }

        return count;
    }

    public static final String getHostAddressAt(int index) {
        if (hasCachedAddress()) {
            return cachedAddress;
        }

        try {
            int count = 0;
            final Enumeration<NetworkInterface> iteratorNetworkInterface =
                    NetworkInterface.getNetworkInterfaces();

            while (iteratorNetworkInterface.hasMoreElements()) {
                final NetworkInterface networkInterface = iteratorNetworkInterface.nextElement();

                final Enumeration<InetAddress> iteratorInetAddress =
                        networkInterface.getInetAddresses();

                while (iteratorInetAddress.hasMoreElements()) {
                    final InetAddress inetAddr = iteratorInetAddress.nextElement();

                    if (isAcceptableAddress(inetAddr)) {
                        // Skips index acceptable addresses and returns the next one, so a negative
                        // index returns the first. An index at or beyond the count, or any
                        // exception, gives "".
                        if (count < index) {
                            ++count;
                        } else {
                            return inetAddr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignored: no address is returned
        }
        return "";
    }

}
