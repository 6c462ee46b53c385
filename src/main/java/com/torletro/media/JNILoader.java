package com.torletro.media;

/**
 * Loads the bundled native media engine once per process.
 */
final class JNILoader {
    static final String ENGINE_LIBRARY = "clmediaengine";

    private static boolean sLoaded;

    private JNILoader() {
    }

    /**
     * Synchronized with sLoaded so concurrent first calls load the library once. If loading
     * throws, sLoaded stays false and the next call tries again.
     */
    static synchronized void ensureEngineLoaded() {
        if (!sLoaded) {
            System.loadLibrary(ENGINE_LIBRARY);
            sLoaded = true;
        }
    }
}
