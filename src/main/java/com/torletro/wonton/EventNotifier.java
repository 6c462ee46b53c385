/*
 * Observable that marks itself changed before every broadcast, because Observable only notifies
 * observers while its changed flag is set.
 */
package com.torletro.wonton;

import java.util.Observable;

public final class EventNotifier extends Observable {
    final SystemEventMonitor owner;

    public EventNotifier(final SystemEventMonitor monitor) {
        owner = monitor;
    }

    public final void notifyEvent(Object paramObject) {
        setChanged();
        notifyObservers(paramObject);
    }
}
