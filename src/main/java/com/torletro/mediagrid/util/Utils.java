package com.torletro.mediagrid.util;

/**
 * Small checks used by the grid: resource ids, null arguments, clamping and waiting.
 */
public final class Utils {
    private Utils() {
    }

    /** Ids of -1 (unset) and 0 (none) are not valid resource ids. */
    public static boolean isValidId(int id) {
        return id != -1 && id != 0;
    }

    /**
     * Returns its argument, so the check can wrap a value inline.
     */
    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * Assumes min <= max. For example, clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0.
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Waits on the object's monitor (held by the caller); an interrupt just ends the wait. */
    public static void waitWithoutInterrupt(Object object) {
        try {
            // The caller must hold the object's monitor, or wait throws
            // IllegalMonitorStateException. Wakeups can be early, so call this in a loop that
            // checks its condition.
            object.wait();
        } catch (InterruptedException e) {
            // woken early; the caller's loop checks its state again
        }
    }
}
