/*
 * Stand-in for the DVD engine's sample extractor (native in the product), which can't be had
 * here. It reports no disc: there is no sample and the stream is at its end.
 */
package com.torletro.media.dvd;

import java.nio.ByteBuffer;

public final class DvdExtractor {
    public boolean advance() {
        return false;
    }

    public long getCachedDuration() {
        return 0;
    }

    public int getSampleFlags() {
        return 0;
    }

    public long getSampleTime() {
        return -1;
    }

    public boolean hasCacheReachedEndOfStream() {
        return true;
    }

    /** No disc: no sample data, -1 as at the end of the stream. */
    public int readSampleData(ByteBuffer byteBuf, int offset) {
        return -1;
    }
}
