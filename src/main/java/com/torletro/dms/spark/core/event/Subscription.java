package com.torletro.dms.spark.core.event;

/** Header values of GENA subscriptions. */
public final class Subscription {

    private Subscription() {
    }

    /** @return the SID header value: the id with a "uuid:" prefix. */
    public static String toSidHeader(String sid) {
        if (sid == null) {
            return "";
        }
        // Adds the prefix only once: "abc" and "uuid:abc" both give "uuid:abc".
        return sid.startsWith("uuid:") ? sid : "uuid:" + sid;
    }

    /** @return the id of a SID header value, without its "uuid:" prefix. */
    public static String fromSidHeader(String header) {
        if (header == null) {
            // Null gives null here, while toSidHeader gives "".
            return null;
        }
        String sid = header.trim();
        // 5 is the length of "uuid:". The prefix match is case-sensitive.
        return sid.startsWith("uuid:") ? sid.substring(5) : sid;
    }

    /** @return the TIMEOUT header value: "Second-n", or "Second-infinite" for a negative time. */
    public static String toTimeoutHeader(long seconds) {
        // Zero gives "Second-0"; only negative values mean infinite.
        return seconds < 0 ? "Second-infinite" : "Second-" + seconds;
    }
}
