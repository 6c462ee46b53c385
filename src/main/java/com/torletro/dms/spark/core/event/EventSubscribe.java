package com.torletro.dms.spark.core.event;

import com.torletro.dms.spark.core.UPnP;
import com.torletro.dms.spark.http.HttpRequest;

/**
 * The EventSubscribe class is inherited from the {@link HttpRequest}.
 * It carries a Server header in the format:
 * <p>
 * <pre>
 *
 *    Server: OS_name/OS_version UPnP/1.0 product_name/product_version
 *</pre>
 *</p>
 *
 */
public final class EventSubscribe extends HttpRequest
{
    /**
     * Construct an EventSubscribe object with the Server header set.
     *
     * @see UPnP#getServerName()
     */
    public EventSubscribe()
    {
        // The OS name and version are read from system properties each time an instance is
        // constructed.
        setHeader("Server", UPnP.getServerName());
    }

    /**
     * The setSid function is utilized for configuring the SID-Id value.
     * @param value SID-Id.
     */
    public final void setSid(String value)
    {
        // Formatted by Subscription.toSidHeader, the same as in EventNotify.
        setHeader("SID", Subscription.toSidHeader(value));
    }  

    /**
     * The setTimeout function is utilized for configuring the TIMEOUT-time value.
     * @param value TIMEOUT-time.
     */
    public final void setTimeout(long value){
        // The value becomes the TIMEOUT header text through Subscription.toTimeoutHeader.
        setHeader("TIMEOUT", Subscription.toTimeoutHeader(value));
    }  
}
