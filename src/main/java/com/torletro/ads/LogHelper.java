/*
 * Sends a log line through android.util.Log, which it looks up by reflection, so the same call
 * still works off Android by printing "[tag] message" to standard output.
 */
package com.torletro.ads;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class defines a convenient method to allow Java-based log message tracking.
 *
 */
public final class LogHelper {
    /**
     * Logs only the exception's localized message, at error level.
     */
    public static void logError(String className, Exception e) {
        logMessage("e", className, e.getLocalizedMessage());
    }

    /**
     * The method argument names a static two-string Log method such as "e"; any lookup or
     * invocation failure, including an unknown name, falls back to the console print.
     */
    public static void logMessage(String method, String tag, String message) {
        try {
            Class<?> logClassRef = Class.forName("android.util.Log");
            Method printMethod = logClassRef.getMethod(method, String.class, String.class);
            printMethod.invoke(null, tag, message);
        } catch (ClassNotFoundException e) {
            System.out.println("[" + tag + "] " + message);
        } catch (SecurityException e) {
            System.out.println("[" + tag + "] " + message);
        } catch (NoSuchMethodException e) {
            System.out.println("[" + tag + "] " + message);
        } catch (IllegalArgumentException e) {
            System.out.println("[" + tag + "] " + message);
        } catch (IllegalAccessException e) {
            System.out.println("[" + tag + "] " + message);
        } catch (InvocationTargetException e) {
            System.out.println("[" + tag + "] " + message);
        }
    }
}
