package com.torletro.media;

import android.media.MediaCodec;

import java.util.ArrayDeque;

/**
 * Bounded FIFO of decoded audio chunks between the decoding thread and the audio writer. The
 * capacity is in bytes; when a new chunk would exceed it, the oldest chunks are dropped.
 */
final class AudioFrameHolder {
    /**
     * Chunks leave from the front in arrival order. mSize always equals the sum of the queued
     * chunk lengths.
     */
    private final ArrayDeque<AudioFrame> mFrames = new ArrayDeque<AudioFrame>();
    private int mCapacity;
    private int mSize;

    AudioFrameHolder(int capacity) {
        mCapacity = capacity;
    }

    synchronized void changeCapapcity(int capacity) {
        mCapacity = capacity;
        // Passing 0 drops the oldest chunks at once when the capacity shrinks below what is
        // queued.
        trim(0);
    }

    synchronized void add(MediaCodec.BufferInfo info, byte[] chunk) {
        trim(chunk.length);
        mFrames.addLast(new AudioFrame(info, chunk));
        mSize += chunk.length;
    }

    /** Takes the oldest chunk and copies its buffer info into info; null when empty. */
    synchronized byte[] poll(MediaCodec.BufferInfo info) {
        final AudioFrame frame = mFrames.pollFirst();
        if (frame == null)
            return null;
        mSize -= frame.chunk.length;
        info.set(frame.info.offset, frame.info.size, frame.info.presentationTimeUs, frame.info.flags);
        return frame.chunk;
    }

    synchronized void clear() {
        mFrames.clear();
        mSize = 0;
    }

    private void trim(int incoming) {
        // A chunk larger than the whole capacity still goes in once the queue is empty, so mSize
        // can exceed mCapacity.
        while (!mFrames.isEmpty() && mSize + incoming > mCapacity) {
            mSize -= mFrames.pollFirst().chunk.length;
        }
    }
}
