package com.torletro.dms.spark.upnp.event;

/**
 * A GENA subscriber: where its events go (deliveryURL, split into host, port and path; port -1
 * means 80), its SID and its timeout in seconds (negative: infinite).
 */
public class Subscriber {

    public String deliveryURL = "";

    public String deliveryHost = "";

    public String deliveryPath = "";

    public int deliveryPort = -1;

    public long timeout = -1;

    public String sid = "";

    /**
     * Counts from construction until the first renew.
     */
    private long subscriptionTime = System.currentTimeMillis();

    private long notifyCount = 0;

    /** Starts the timeout again from now. */
    public void renew() {
        subscriptionTime = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // Seconds become ms: timeout 1800 expires 1,800,000 ms after the last renew. Negative
        // never expires; 0 expires once the clock moves past the renew time.
        return timeout >= 0 && System.currentTimeMillis() > subscriptionTime + timeout * 1000L;
    }

    /** The SEQ of the next NOTIFY: 0 for the initial event, then one more per event sent. */
    public long getNotifyCount() {
        return notifyCount;
    }

    public void markNotified() {
        // Only grows, so SEQ values increase by one per call.
        notifyCount++;
    }
}
