/*
 * Holds one codec output buffer and its index; release gives the index back to the codec
 * undisplayed, render gives it back for display.
 */
package com.torletro.media.video;

import com.torletro.media.CLMediaCodec;

import java.nio.ByteBuffer;

class CodecBufferHolder extends BufferHolder {
    private CLMediaCodec mCodec;
    private ByteBuffer mBuffer;
    private int mBufferIndex;

    public void setBuffer(CLMediaCodec codec, ByteBuffer buffer, int buffeIndex) {
        assert codec != null;
        assert buffeIndex >= 0;
        // Any buffer still held is released without rendering first, so overwriting the fields
        // never loses a codec index.
        renderAndRelease(false);
        mCodec = codec;
        mBuffer = buffer;
        mBufferIndex = buffeIndex;
    }

    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    protected void onRelease() {
        renderAndRelease(false);
    }

    protected void onRender() {
        renderAndRelease(true);
    }

    /**
     * Fields are nulled after use, so a second call does nothing and the index is returned at most
     * once.
     */
    private void renderAndRelease(boolean render) {
        if (mBuffer != null) {
            mBuffer.clear();
            mBuffer = null;
        }
        if (mCodec != null) {
            mCodec.releaseOutputBuffer(mBufferIndex, render);
            mCodec = null;
            mBufferIndex = -1;
        }
    }

}
