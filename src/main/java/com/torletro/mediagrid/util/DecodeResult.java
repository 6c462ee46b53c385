/*
 * Runs one job on a decoder thread and hands itself to the DecodeRequest when done. The job can
 * poll isCancelled() through the JobContext it receives.
 */
package com.torletro.mediagrid.util;

/**
 * A job submitted to the {@link TileDecoder}: it can be cancelled, and holds the job's result once
 * done.
 */
public final class DecodeResult implements JobContext, Runnable {
    private final BackgroundJob job;
    private final DecodeRequest request;
    private volatile boolean cancelled;
    private volatile Object result;

    DecodeResult(BackgroundJob job, DecodeRequest request) {
        this.job = job;
        this.request = request;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        Object r = null;
        try {
            r = job.run(this);
        } catch (RuntimeException e) {
            r = null;
        }
        result = r;
        // A cancel that arrives while the job runs still stores the result but suppresses onDone,
        // which otherwise runs on the decoder thread.
        if (!cancelled && request != null) {
            request.onDone(this);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public Object get() {
        return result;
    }
}
