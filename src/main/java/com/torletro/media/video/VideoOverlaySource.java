package com.torletro.media.video;

import android.graphics.Rect;

import java.util.Set;

/**
 * A subtitle or other overlay track. getOverlayAt fills the given overlay (or a new one when it
 * is null) with what shows at the position and returns it; the result is never null.
 */
interface VideoOverlaySource {

    enum Option {
        /** The source reads the same whatever the position unit. */
        UNSPECIFIED,
        /** The position is a time in microseconds. */
        BY_TIME,
        /** The position is a frame index. */
        BY_FRAME
    }

    /** A source that lays out against the overlay bounds and style. */
    interface WithCallbacks extends VideoOverlaySource {
        void onSizeChanged(Rect bounds);

        void onStyleChanged(VideoOverlayStyle style);
    }

    Set<Option> getCapabilities();

    VideoOverlay getOverlayAt(long position, Option option, VideoOverlay reuse);

    String getLanguage();

    String getContentType();

    void release();
}
