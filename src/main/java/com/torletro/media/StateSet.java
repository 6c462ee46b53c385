package com.torletro.media;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Thread-safe set of session states. Every change wakes the threads waiting in waitNoneOf.
 */
final class StateSet {

    enum State {
        PLAYING,
        PREPARING,
        PREPARED,
        PREPARE_CANCELLED,
        AT_EOS,
        AUDIO_AT_EOS,
        VIDEO_AT_EOS,
        WANT_SURFACE,
        FIRST_FRAME,
        AUDIO_RUNNING,
        AUDIOPLAYER_STARTED,
        SEEK_PREVIEW,
        SKIP_AUDIO
    }

    private final EnumSet<State> mStates = EnumSet.noneOf(State.class);

    synchronized void add(State state) {
        if (mStates.add(state))
            notifyAll();
    }

    synchronized void remove(State state) {
        if (mStates.remove(state))
            notifyAll();
    }

    synchronized boolean contains(State state) {
        return mStates.contains(state);
    }

    synchronized void clear() {
        mStates.clear();
        notifyAll();
    }

    /** A read-only snapshot of the current states. */
    synchronized Set<State> view() {
        return Collections.unmodifiableSet(EnumSet.copyOf(mStates));
    }

    /**
     * Waits up to timeoutMs until none of the given states is set. Returns false on timeout or
     * interruption.
     */
    synchronized boolean waitNoneOf(long timeoutMs, State... states) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        while (containsAny(states)) {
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

    private boolean containsAny(State[] states) {
        for (State s : states) {
            if (mStates.contains(s))
                return true;
        }
        return false;
    }
}
