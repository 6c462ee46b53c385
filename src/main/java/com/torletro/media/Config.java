package com.torletro.media;

/**
 * Licensed decoder switches, set by the player before an engine is built. Without the matching
 * flag, CLMediaCodec refuses to create a DTS, AC3 or E-AC3 decoder.
 */
public final class Config {
    /**
     * volatile so a flag set on one thread is seen by decoder creation on another.
     */
    public static volatile boolean HAVE_DTS = false;
    public static volatile boolean HAVE_AC3 = false;
    public static volatile boolean HAVE_EAC3 = false;

    private Config() {
    }
}
