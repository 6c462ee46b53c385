package com.torletro.media;

/**
 * Drives a video view's overlay from a player's position, for engines that have no subtitle
 * renderer of their own.
 */
public interface InternalVideoOverlayPlayer {
    /**
     * The renderer that subtitle tracks are handed to for this view.
     */
    CLTimedTextRenderer getTimedTextRenderer();

    void start();

    void stop();

    void release();
}
