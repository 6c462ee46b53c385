package com.torletro.dms.spark.core.ssdp;

/** An SSDP message error: where it happened, its code (SsdpErrorCode) and its text. */
public class SsdpException extends Exception {

    public final int code;

    public SsdpException(String source, int code, String message) {
        // The text reads "source: message"; the code is kept apart in code.
        super(source + ": " + message);
        this.code = code;
    }
}
