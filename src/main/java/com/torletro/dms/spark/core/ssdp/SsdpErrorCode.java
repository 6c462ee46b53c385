package com.torletro.dms.spark.core.ssdp;

/** Error codes of SsdpException. */
public final class SsdpErrorCode {

    /**
     * The only code defined; SsdpMessage uses it for text with no start line.
     */
    public static final int INVALID_ARGUEMENT = 1;

    private SsdpErrorCode() {
    }
}
