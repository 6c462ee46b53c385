package com.torletro.spark.cache;

/**
 * Outcome of one thumbnail request: the thumbnail path, or null with a status
 * (0 ok, 1 timeout, 2 failed, 3 cancelled).
 */
final class ThumbnailResult
{
    String path = null;
    /**
     * Volatile so that another thread sees the status the worker sets.
     */
    volatile int status = 0;
}
