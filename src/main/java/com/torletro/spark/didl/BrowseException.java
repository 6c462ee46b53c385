package com.torletro.spark.didl;

/**
 * Thrown by the browse tree when a request cannot be served.
 */
public class BrowseException extends RuntimeException {
    /**
     * Unchecked, so browse methods need not declare it.
     */
    public BrowseException(String message) {
        super(message);
    }
}
