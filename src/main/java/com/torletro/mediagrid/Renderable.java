package com.torletro.mediagrid;

/**
 * A callback such as {@link java.lang.Runnable}, but run by the handler of a
 * {@link SlidingWindow}.
 */
interface Renderable {
    /**
     * Do {@link java.lang.Runnable#run()} work.
     */
    void apply();
}
