package com.torletro.media.utility;

/**
 * Frame-rate counter of a session; the tag names the session in its log lines.
 */
public final class FrameCounter {
    private final String mTag;

    public FrameCounter(String tag) {
        mTag = tag;
    }
}
