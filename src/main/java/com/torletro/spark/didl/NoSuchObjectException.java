package com.torletro.spark.didl;

/**
 * Thrown by a router when no child serves the requested object id.
 */
public class NoSuchObjectException extends BrowseException {
    /**
     * Catching BrowseException also catches this.
     */
    public NoSuchObjectException(String message) {
        super(message);
    }
}
