package com.torletro.dms.spark.util;

import android.util.Log;

/**
 * Log helper of the media server: every message goes to the Android log under the given tag.
 */
public final class Logger {

    /**
     * Static helpers only; no instances.
     */
    private Logger() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        // Writes at verbose level.
        Log.v(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable e) {
        // The message is the throwable's toString ("null" for a null throwable), with its stack
        // trace attached.
        Log.e(tag, String.valueOf(e), e);
    }
}
