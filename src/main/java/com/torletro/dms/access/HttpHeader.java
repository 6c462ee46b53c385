package com.torletro.dms.access;

/** An entry of the access list: a client's MAC address and when its allowance ends (ms). */
final class HttpHeader {

    /**
     * Both fields are final, so a changed allowance needs a new entry.
     */
    final String name;

    final long expiry;

    HttpHeader(String name, long expiry) {
        this.name = name;
        this.expiry = expiry;
    }
}
