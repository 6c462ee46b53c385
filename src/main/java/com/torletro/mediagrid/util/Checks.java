package com.torletro.mediagrid.util;

/**
 * Assertions and small helpers used by the sliding window.
 */
public final class Checks {
    private Checks() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    public static void fail(String format, Object... args) {
        // The message goes through String.format, so a literal percent sign must be doubled.
        throw new AssertionError(String.format(format, args));
    }

    public static int clamp(int value, int min, int max) {
        return Utils.clamp(value, min, max);
    }

    /** A null string becomes empty, so it can be used as a key. */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEqual(Object a, Object b) {
        // Null-safe: two nulls are equal, and a null never equals a non-null.
        return a == b || (a != null && a.equals(b));
    }
}
