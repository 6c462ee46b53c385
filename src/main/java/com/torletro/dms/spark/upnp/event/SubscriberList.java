package com.torletro.dms.spark.upnp.event;

import java.util.Vector;

public class SubscriberList extends Vector<Subscriber> {

    /** @return the subscriber at the index, or null when there is none. */
    public Subscriber getSubscriber(int index) {
        // Any index out of range, negative included, gives null instead of throwing.
        return index >= 0 && index < size() ? get(index) : null;
    }
}
