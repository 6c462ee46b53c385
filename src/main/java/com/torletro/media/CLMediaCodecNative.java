/*
 * Adapts a platform MediaCodec to the CLMediaCodec interface by forwarding each call, with the
 * same arguments, to the wrapped codec and returning its result unchanged. It adds no state or
 * checks of its own, so MediaCodec's call order applies through it: configure before start,
 * dequeue and queue buffers only while started, and release last.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

class CLMediaCodecNative extends CLMediaCodec {
    /**
     * Set once in the constructor and never replaced, so every method acts on the same codec
     * instance.
     */
    private final MediaCodec mCodec;

    /**
     * The codec is stored as given; a null codec is not rejected here and only fails when a method
     * is first called.
     */
    public CLMediaCodecNative(MediaCodec codec) {
        mCodec = codec;
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mCodec.configure(format, surface, crypto, flags);
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return mCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void flush() {
        mCodec.flush();
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        // The returned array is the codec's own, and indices from dequeueInputBuffer select a
        // buffer within it.
        return mCodec.getInputBuffers();
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        return mCodec.getOutputBuffers();
    }

    @Override
    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        mCodec.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
    }

    @Override
    public void release() {
        mCodec.release();
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        // With render true, the buffer is sent to the Surface given to configure; with false, it
        // is only returned to the codec.
        mCodec.releaseOutputBuffer(index, render);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        mCodec.setVideoScalingMode(mode);
    }

    @Override
    public void start() {
        mCodec.start();
    }

    @Override
    public void stop() {
        mCodec.stop();
    }
}
