package com.torletro.mediagrid.util;

/**
 * Lets a running job see whether it was cancelled.
 */
public interface JobContext {
    /**
     * True once the job was cancelled; the job must check this itself, as nothing here stops it.
     */
    boolean isCancelled();
}
