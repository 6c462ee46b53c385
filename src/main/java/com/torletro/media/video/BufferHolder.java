package com.torletro.media.video;

/**
 * A holder goes back to its pool after either release or render, so the same instance must not be
 * used after either call.
 */
abstract class BufferHolder {
    private static final String TAG = "BufferHolder";
    private static final boolean DEBUG = false;

    BufferHolder$Pool mPool;

    public final void release() {
        onRelease();
        recycle();
    }

    public final void render() {
        onRender();
        recycle();
    }

    public abstract Object getBuffer();

    protected abstract void onRelease();

    protected void onRender() {
        throw new UnsupportedOperationException("This implementation of BufferHolder does not support rendering.");
    }

    /**
     * Holders not created by a pool have no pool and are simply dropped.
     */
    private void recycle() {
        if (mPool != null) {
            mPool.recycle(this);
        }
    }

}
