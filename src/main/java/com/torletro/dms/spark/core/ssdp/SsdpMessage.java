package com.torletro.dms.spark.core.ssdp;

/** An SSDP message (NOTIFY, M-SEARCH) built for sending or parsed from a received packet. */
public final class SsdpMessage extends SsdpPacket {

    /**
     * An empty message, to be filled in before sending.
     */
    public SsdpMessage() {
        super();
    }

    /** @throws SsdpException when the text has no start line. */
    public SsdpMessage(String packet) throws SsdpException {
        super(packet);
        // startLine is still null after parsing when the text gave no start line.
        if (startLine == null) {
            throw new SsdpException("SSDPMessage", SsdpErrorCode.INVALID_ARGUEMENT, "Invalid packet");
        }
    }
}
