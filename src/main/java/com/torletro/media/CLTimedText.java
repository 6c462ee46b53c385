package com.torletro.media;

/**
 * One subtitle cue: its text and the time span, in milliseconds, in which it shows.
 */
public final class CLTimedText {
    private final long mStartMs;
    private final long mEndMs;
    private final String mText;

    /**
     * Times are in milliseconds. The end is exclusive: a cue whose end equals the position counts
     * as over.
     */
    CLTimedText(long startMs, long endMs, String text) {
        mStartMs = startMs;
        mEndMs = endMs;
        mText = text;
    }

    public long getStartTime() {
        return mStartMs;
    }

    public long getEndTime() {
        return mEndMs;
    }

    public String getText() {
        return mText;
    }
}
