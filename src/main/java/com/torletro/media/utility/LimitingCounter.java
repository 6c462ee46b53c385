package com.torletro.media.utility;

/**
 * A counter that stops at its limit.
 */
public final class LimitingCounter {
    private final int mLimit;
    private int mCount;

    public LimitingCounter(int limit) {
        mLimit = limit;
    }

    public void clear() {
        mCount = 0;
    }
}
