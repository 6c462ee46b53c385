package com.torletro.dms.spark.core.event;

import com.torletro.dms.spark.http.HttpMessage;

/**
 * Event notification message. SID and SEQ are the only headers this class sets.
 */
public final class EventNotify extends HttpMessage
{
    /**
     * The setSid function is utilized for configuring what the subscription ID value would be,
     * it is user provided.
     * @param value User provided subscription ID value.
     */
    public final void setSid(String value)
    {
        // The raw subscription ID is formatted by Subscription.toSidHeader before it becomes the
        // header value.
        setHeader("SID", Subscription.toSidHeader(value));
    } 

    /**
     *        
     * The setSeq function is utilized for configuring what the sequence value would be, it 
     * is user provided.
     *
     * @param seq User provided sequence value.
     */
    public final void setSeq(long seq)
    {
        // Sent as a plain decimal string, e.g. 42 becomes "42".
        setHeader("SEQ", Long.toString(seq));
    }
}
