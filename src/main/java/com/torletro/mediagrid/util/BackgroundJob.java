package com.torletro.mediagrid.util;

/**
 * Work run off the UI thread by the {@link TileDecoder}; returns its result (a Bitmap) or null.
 */
public interface BackgroundJob {
    /**
     * A RuntimeException thrown here is caught by DecodeResult and becomes a null result.
     */
    Object run(JobContext jobContext);
}
