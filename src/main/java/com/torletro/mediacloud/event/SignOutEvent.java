package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * Adds nothing to CloudEvent; its class alone tells handlers that match on eventType apart.
 */
public class SignOutEvent extends CloudEvent {
    /**
     * Constructs a {@code SignOutEvent} with CloudManager that
     * is the source of event and specific code as error type.
     *
     * @param source The object that event occurred on
     * @param code   The error code of the event
     */
    public SignOutEvent(CloudManager source, int code) {
        // No state of its own; source and code are kept by CloudEvent.
        super(source, code);
    }
}
