package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

import java.util.EventObject;

/**
 * Base event object for CloudEventType* to extend.
 */
public abstract class CloudEvent extends EventObject {
    /**
     * The code is stored as given; getCode returns it unchanged.
     */
    private final int code;

    /**
     * Constructs a {@code CloudEvent} with CloudManager that
     * is the source of event and specific code as error type.
     *
     * @param source The object that event occurred on
     * @param code   The error code of the event
     */
    public CloudEvent(CloudManager source, int code) {
        // The CloudManager becomes the EventObject source, so getSource returns it.
        super(source);
        this.code = code;
    }

    /**
     * Pick up the error code of the event.
     *
     * @return event code
     */
    public final int getCode() {
        return code;
    }
}
