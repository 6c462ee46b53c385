/*
 * Builds the answer to a SUBSCRIBE or UNSUBSCRIBE request, which has no body. Its setters put the
 * SID and TIMEOUT headers in the form that Subscription formats.
 */
package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.core.event.Subscription;
import com.torletro.dms.spark.http.HttpResponse;

/** The answer to a SUBSCRIBE or UNSUBSCRIBE request. */
public class SubscriptionResponse extends HttpResponse {

    public SubscriptionResponse() {
        // A content length of 0 tells the client that no body follows the headers.
        setContentLength(0);
    }

    public void setSID(String sid) {
        setHeader("SID", Subscription.toSidHeader(sid));
    }

    public void setTimeout(long seconds) {
        setHeader("TIMEOUT", Subscription.toTimeoutHeader(seconds));
    }
}
