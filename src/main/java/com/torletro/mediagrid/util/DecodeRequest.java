package com.torletro.mediagrid.util;

/**
 * Told when a job submitted to the {@link TileDecoder} has finished (not when it was cancelled).
 */
public interface DecodeRequest {
    /**
     * Called on the thread that ran the job.
     */
    void onDone(DecodeResult result);
}
