package com.torletro.media;

/**
 * Build-time capabilities of the media engine. getBoolean reads a debug switch from the system
 * properties ("true"/"false"), falling back to the default given.
 */
final class StaticConfig {
    /** The DVD engine is not part of this build. */
    private static final boolean SUPPORTS_DVD = false;
    private static final boolean SUPPORTS_CL_STREAMING = true;

    private StaticConfig() {
    }

    static boolean getBoolean(String key, boolean defaultValue) {
        final String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    static boolean supportsDVD() {
        return SUPPORTS_DVD;
    }

    static boolean supportsCLStreaming() {
        return SUPPORTS_CL_STREAMING;
    }

    /**
     * True for the audio types whose decoder is sold separately (DTS, AC3, E-AC3), so a refused
     * track of that type is reported as a licence error rather than as unsupported audio.
     */
    static boolean hasInAppPurchase(String canonicalMime) {
        return InsufficientLicenseException.Component.of(canonicalMime) != null;
    }
}
