package com.torletro.media;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.Charset;

/**
 * Draws subtitle tracks over the video. Tracks are numbered in the order they were added.
 */
public interface CLTimedTextRenderer {
    /**
     * index is the track's position in the order tracks were added. enabled false deselects it.
     */
    void selectTimedTextTrack(int index, boolean enabled);

    /** Returns the added track's info, or null when the file is no subtitle this renderer reads. */
    CLTimedTextDriver.TimedTextTrackInfo addTimedTextSource(FileDescriptor fd, File file, Charset charset);

    void clearTimedTextSource();

    void release();
}
