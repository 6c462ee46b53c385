package com.torletro.mediacloud.event;

import com.torletro.mediacloud.CloudManager;

/**
 * Adds nothing to CloudEvent; its class alone lets handlers that match on eventType select it.
 */
public final class SyncFailedEvent extends CloudEvent {
    /**
     * Constructs a {@code SyncFailedEvent} with CloudManager that
     * is the source of event and specific code as error type.
     *
     * @param source The object that event occurred on
     * @param code   The error code of the event
     */
    public SyncFailedEvent(CloudManager source, int code) {
        // No state of its own; source and code are kept by CloudEvent.
        super(source, code);
    }
}
