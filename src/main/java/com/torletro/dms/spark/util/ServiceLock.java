package com.torletro.dms.spark.util;

import java.util.concurrent.Semaphore;

/**
 * A plain (non re-entrant) lock that one thread may take and another release.
 */
public final class ServiceLock {

    private final Semaphore semaphore = new Semaphore(1);

    public void lock() {
        // Waits for the permit without reacting to interrupts.
        semaphore.acquireUninterruptibly();
    }

    public void unlock() {
        // Releases only when the permit is taken, so an extra unlock never raises the count above
        // one.
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }
}
