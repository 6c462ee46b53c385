/*
 * Wraps each job in a DecodeResult, queues it on a shared pool and returns it as the handle for
 * cancelling and reading the result.
 */
package com.torletro.mediagrid.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs decode jobs on a small pool of background threads.
 */
public final class TileDecoder {
    /**
     * The pool is static, so across every TileDecoder at most two jobs run at once and the rest
     * wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "grid-decoder");
            // Daemon threads do not keep the process's JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    });

    public DecodeResult submit(BackgroundJob job, DecodeRequest request) {
        DecodeResult result = new DecodeResult(job, request);
        EXECUTOR.execute(result);
        return result;
    }
}
