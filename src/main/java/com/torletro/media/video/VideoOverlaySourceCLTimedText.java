package com.torletro.media.video;

import com.torletro.media.CLTimedText;
import com.torletro.media.CLTimedTextSource;

import java.util.EnumSet;
import java.util.Set;

/**
 * Shows the cues of a SubRip source in the overlay style.
 */
final class VideoOverlaySourceCLTimedText implements VideoOverlaySource {
    private final CLTimedTextSource mSource;

    VideoOverlaySourceCLTimedText(CLTimedTextSource source) {
        mSource = source;
    }

    @Override
    public Set<Option> getCapabilities() {
        return EnumSet.of(Option.BY_TIME);
    }

    @Override
    public VideoOverlay getOverlayAt(long positionUs, Option option, VideoOverlay reuse) {
        final VideoOverlay overlay = reuse != null ? reuse : new VideoOverlay();
        // Positions arrive in microseconds but the source is looked up in milliseconds, e.g.
        // 1,500,000 us becomes 1500 ms.
        final CLTimedText cue = mSource.getTimedTextAt(positionUs / 1000L);
        // With no cue at that time the text is set to null, so a reused overlay does not keep the
        // previous cue.
        overlay.setText(cue != null ? cue.getText() : null, 0f, VideoOverlay.ALIGN_BOTTOM_CENTER);
        return overlay;
    }

    @Override
    public String getLanguage() {
        return mSource.getLanguage();
    }

    @Override
    public String getContentType() {
        return mSource.getMIMEType();
    }

    @Override
    public void release() {
    }
}
