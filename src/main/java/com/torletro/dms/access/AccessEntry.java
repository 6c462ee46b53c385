package com.torletro.dms.access;

/** An entry of the access list: a client's MAC address and when its allowance ends (ms). */
final class AccessEntry {

    /**
     * Compared ignoring case by AccessList, and must be non-null.
     */
    final String mac;

    final long expiry;

    AccessEntry(String mac, long expiry) {
        this.mac = mac;
        this.expiry = expiry;
    }
}
