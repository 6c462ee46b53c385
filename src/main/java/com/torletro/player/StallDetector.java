/*
 * Tracks when the polled position last changed; hasTimedOut becomes true once more than 30000 ms
 * have passed since then.
 */
package com.torletro.player;

final class StallDetector {
    final PositionPollerThread poller;

    StallDetector(PositionPollerThread poller, byte ignored) {
        this(poller);
    }

    private StallDetector(PositionPollerThread poller) {
        this.poller = poller;
        this.lastChangeTime = System.currentTimeMillis();
    }
    int lastSeenPosition;
    long lastChangeTime;

    final boolean hasTimedOut() {
        return System.currentTimeMillis() - this.lastChangeTime > 30000L;
    }
}
