package com.torletro.dms.spark.core.ssdp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each search reply on a pool of at most 10 threads, so a reply's MX wait does not hold up
 * the socket's receive loop.
 */
final class SearchHandler implements ResponseHandler
{
    final DmsAdvertiser  device;
    private ThreadPoolExecutor executor;
    int corePoolSize;
    int maxPoolSize;
    long keepAliveSeconds;
    ArrayBlockingQueue queue;

    SearchHandler(DmsAdvertiser dev)
    {
        this.device = dev;
        corePoolSize = 10;
        maxPoolSize = 10;
        keepAliveSeconds = 10;
        // With core and max both at 10, an 11th concurrent search waits in the single queue slot
        // and a 12th is rejected.
        queue = new ArrayBlockingQueue(1);
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue);
    }

    @Override
    protected final void finalize()
    {
        // Stops accepting replies once the handler is collected. Replies already submitted still
        // run.
        executor.shutdown();
    }

    /**
     * For search message handling
     *
     * @param requestMessage: SSDP Message
     * @param remoteHost: Remote Host
     * @param port: UDP Port
     */
    public final void onSearch(SsdpMessage requestMessage, String remoteHost, int port)
    {
        try {
            executor.execute(new Reply( this, requestMessage, remoteHost, port ));
        } catch (RejectedExecutionException e) {
            // all workers are busy; the search is dropped and the control point will repeat it
        }
    }
}
