package com.torletro.media.utility;

/**
 * A task posted to another thread whose poster can wait for it to finish.
 */
public abstract class CompletionRunnable implements Runnable {
    private boolean mDone;

    public abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } finally {
            synchronized (this) {
                mDone = true;
                notifyAll();
            }
        }
    }

    /** Waits up to timeoutMs; true once execute() has returned. */
    public final synchronized boolean waitForCompletion(long timeoutMs) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        while (!mDone) {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
