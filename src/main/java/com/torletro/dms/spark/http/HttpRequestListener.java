package com.torletro.dms.spark.http;

/** Receives each request of an HttpServer, on the connection's own thread. */
public interface HttpRequestListener {

    /**
     * Every listener gets the request; once one has answered, later posts return false.
     */
    void httpRequestReceived(HttpRequest request);
}
