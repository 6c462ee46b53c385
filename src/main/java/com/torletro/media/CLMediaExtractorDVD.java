/*
 * Adapts a DvdExtractor to the CLMediaExtractor interface as a single-track source. Sample-reading
 * calls pass straight through to it. Setting a source, track selection, track format and seeking
 * all throw AssertionError, because the DvdExtractor is handed in ready to read and seeking
 * belongs to the navigator. release only drops the reference, after which the pass-through methods
 * throw NullPointerException.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import com.torletro.media.dvd.DvdExtractor;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.Map;

final class CLMediaExtractorDVD extends CLMediaExtractor {
    private DvdExtractor mExtractor;

    CLMediaExtractorDVD(DvdExtractor extractor) {
        // Rejecting null here lets the pass-through methods dereference the field without checks.
        if (null == extractor) {
            throw new NullPointerException("DvdExtractor must not be null.");
        }

        mExtractor = extractor;
    }

    @Override
    public final boolean advance() {
        return mExtractor.advance();
    }

    @Override
    public final long getCachedDuration() {
        return mExtractor.getCachedDuration();
    }

    @Override
    public final int getSampleFlags() {
        return mExtractor.getSampleFlags();
    }

    @Override
    public final long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    @Override
    public final boolean hasCacheReachedEndOfStream() {
        return mExtractor.hasCacheReachedEndOfStream();
    }

    @Override
    public final int readSampleData(ByteBuffer byteBuf, int offset) {
        return mExtractor.readSampleData(byteBuf, offset);
    }

    @Override
    public final void setDataSource(Context context, Uri uri, Map headers) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    @Override
    public final void setDataSource(String path, Map headers) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    @Override
    public final void setDataSource(String path) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    @Override
    public final void setDataSource(FileDescriptor fd) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    @Override
    public final void setDataSource(FileDescriptor fd, long offset, long length) {
        throw new AssertionError("CLMediaExtractorDVD.setDataSource() must not be called!");
    }

    @Override
    public final void release() {
        // Only clears the field; nothing is called on the DvdExtractor itself.
        mExtractor = null;
    }

    @Override
    public final int getTrackCount() {
        // One track, consistent with getSampleTrackIndex reporting index 0. getTrackFormat still
        // throws, so callers iterating tracks must not ask for a format here.
        return 1;
    }

    @Override
    public final MediaFormat getTrackFormat(int index) {
        throw new AssertionError("CLMediaExtractorDVD.getTrackFormat() must not be called!");
    }

    @Override
    public final void selectTrack(int index) {
        throw new AssertionError("CLMediaExtractorDVD.selectTrack() must not be called!");
    }

    @Override
    public final void unselectTrack(int index) {
        throw new AssertionError("CLMediaExtractorDVD.unselectTrack() must not be called!");
    }

    @Override
    public final void seekTo(long timeUs, int mode) {
        throw new AssertionError("Seeking should be done with the navigator!");
    }

    @Override
    public final int getSampleTrackIndex() {
        return 0;
    }

    @Override
    public final boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
        // Samples are never reported as carrying crypto data, and the given CryptoInfo is left
        // untouched.
        return false;
    }
}
