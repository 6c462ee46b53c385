package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.core.event.Subscription;
import com.torletro.dms.spark.http.HttpRequest;

/** A received SUBSCRIBE (new or renewal) or UNSUBSCRIBE request. */
public class SubscriptionRequest extends HttpRequest {

    public SubscriptionRequest(HttpRequest request) {
        super(request);
    }

    public boolean hasCallback() {
        String callback = getHeader("CALLBACK");
        // A blank header counts as absent.
        return callback != null && callback.trim().length() > 0;
    }

    public boolean hasSID() {
        String sid = getHeader("SID");
        return sid != null && sid.trim().length() > 0;
    }

    /** @return the SID without its "uuid:" prefix, or null. */
    public String getSID() {
        return Subscription.fromSidHeader(getHeader("SID"));
    }

    /** @return the first URL of the CALLBACK header (between '<' and '>'). */
    public String getCallback() {
        String callback = getHeader("CALLBACK");
        if (callback == null) {
            // A missing header gives "", not null.
            return "";
        }
        int open = callback.indexOf('<');
        int close = callback.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            return callback.substring(open + 1, close);
        }
        return callback.trim();
    }

    /** @return the seconds of the TIMEOUT header ("Second-n"), -1 when absent or infinite. */
    public long getTimeout() {
        String timeout = getHeader("TIMEOUT");
        if (timeout == null) {
            return -1;
        }
        timeout = timeout.trim();
        // Parses the text after the first '-'. "Second-1800" gives 1800. "Second-infinite" fails
        // to parse and gives -1. With no dash the whole value is parsed, so "300" gives 300.
        int dash = timeout.indexOf('-');
        try {
            return Long.parseLong(timeout.substring(dash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
