package com.torletro.dms.spark.core.ssdp;

/**
 * Handlers are registered under an upper-cased start line in SsdpSocket.handlers and are called on
 * its receiver threads.
 */
public interface ResponseHandler
{
    /**
     * search handler
     *
     * @param requestMessage: SSDP request message
     * @param remoteHost: Remote Host
     * @param port: UDP Port
     *
     */
    public void onSearch(SsdpMessage requestMessage, String remoteHost, int port);
}
