package com.torletro.mediacloud.event;

public abstract class EventHandler {
    /**
     * The CloudEvent subclass this handler is meant to receive, matched by class.
     */
    public Class eventType;

    public EventHandler(Class eventType) {
        this.eventType = eventType;
    }

    /**
     * The method to define what to do with a type of event.
     *
     * @param event the event trigger the pre-defined method
     */
    public abstract void handle(CloudEvent event);
}
