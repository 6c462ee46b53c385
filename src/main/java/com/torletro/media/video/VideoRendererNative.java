package com.torletro.media.video;

import android.media.MediaFormat;

/**
 * The decoder renders straight into the surface it was configured with, so showing a frame is
 * releasing its output buffer with render set. Nothing is held between frames.
 */
final class VideoRendererNative implements VideoRenderer {
    /**
     * Holds no state, so one shared instance serves all decoders.
     */
    private static final VideoRendererNative INSTANCE = new VideoRendererNative();

    private VideoRendererNative() {
    }

    static VideoRendererNative getInstance() {
        return INSTANCE;
    }

    @Override
    public void render(BufferHolder holder) {
        // Showing the frame also hands the buffer back to the codec.
        holder.render();
    }

    /**
     * The decoder draws into the surface itself, so a format change needs nothing here.
     */
    @Override
    public void onFormatChanged(MediaFormat format) {
    }

    /**
     * Nothing is held between frames, so there is nothing to drop.
     */
    @Override
    public void reset() {
    }

    /** The decoder owns the surface, so its last frame cannot be painted over from here. */
    @Override
    public void clear(int color) {
    }
}
