package com.torletro.media;

/** A playback clock in microseconds. */
interface TimeSource {
    long getCurrentPosition();

    void seekTo(long timeUs);
}
