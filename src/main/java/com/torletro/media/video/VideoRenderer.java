package com.torletro.media.video;

import android.media.MediaFormat;

/**
 * Puts decoded video frames on screen.
 */
interface VideoRenderer {
    /** Shows the frame held by holder and hands its buffer back to the codec. */
    void render(BufferHolder holder);

    /**
     * Called with the new output format.
     */
    void onFormatChanged(MediaFormat format);

    /** Drops any frame still held. */
    void reset();

    /**
     * Fills the output with the given colour.
     */
    void clear(int color);
}
