/*
 * Adapts a platform MediaExtractor to the CLMediaExtractor interface by forwarding each call, with
 * its arguments and results unchanged, to the wrapped instance. CLMediaExtractor.create builds it
 * when the extras extractor is not chosen and sets its source before returning it.
 * MediaExtractor's rules therefore apply: set a source before track or sample calls, select tracks
 * before reading, and release last. onStatusChanged is not overridden, so status changes return
 * false.
 */
package com.torletro.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

class CLMediaExtractorNative extends CLMediaExtractor {
    private static final String TAG = "CLMediaExtractorNative";

    /**
     * Kept after release, so release must be the last call made on this wrapper.
     */
    private MediaExtractor mExtractor;

    public CLMediaExtractorNative(MediaExtractor extractor) {
        Log.v(TAG, "CLMediaExtractorNative constructor");
        mExtractor = extractor;
    }

    @Override
    public boolean advance() {
        // Returns false once no further sample is available.
        return mExtractor.advance();
    }

    @Override
    public long getCachedDuration() {
        return mExtractor.getCachedDuration();
    }

    @Override
    public boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
        return mExtractor.getSampleCryptoInfo(info);
    }

    @Override
    public int getSampleFlags() {
        return mExtractor.getSampleFlags();
    }

    @Override
    public long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    @Override
    public int getSampleTrackIndex() {
        return mExtractor.getSampleTrackIndex();
    }

    @Override
    public boolean hasCacheReachedEndOfStream() {
        return mExtractor.hasCacheReachedEndOfStream();
    }

    @Override
    public int readSampleData(ByteBuffer byteBuf, int offset) {
        // Returns the number of bytes written at the given offset, or -1 when no sample remains.
        return mExtractor.readSampleData(byteBuf, offset);
    }

    @Override
    public void release() {
        // Releases the platform extractor but does not clear the field.
        mExtractor.release();
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        // The mode is one of MediaExtractor's SEEK_TO_* constants, which decide which sync sample
        // near timeUs is chosen.
        mExtractor.seekTo(timeUs, mode);
    }

    @Override
    public int getTrackCount() {
        return mExtractor.getTrackCount();
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map headers) throws IOException {
        mExtractor.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path, Map headers) throws IOException {
        mExtractor.setDataSource(path, headers);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mExtractor.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        mExtractor.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mExtractor.setDataSource(fd, offset, length);
    }

    @Override
    public MediaFormat getTrackFormat(int index) {
        // Returned as MediaExtractor reports it, without the device-specific adjustment that
        // CLMediaExtractorExtra applies.
        return mExtractor.getTrackFormat(index);
    }

    @Override
    public void selectTrack(int index) {
        mExtractor.selectTrack(index);
    }

    @Override
    public void unselectTrack(int index) {
        mExtractor.unselectTrack(index);
    }
}
