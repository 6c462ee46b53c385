/*
 * Holders wrap a buffer that must be handed back after use, and they are reused through a small
 * pool. A consumer calls release or render: the subclass hook gives back or shows the buffer, and
 * then the holder returns to the queue of the pool that created it. Pool.obtain reuses an idle
 * holder or builds one by reflection, and keeps at most eight idle holders.
 */
package com.torletro.media.video;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

abstract class BufferHolder {
    private static final String TAG = "BufferHolder";
    private static final boolean DEBUG = false;

    Pool mPool;

    /**
     * The hook runs before recycle, so a holder is emptied before obtain can hand it out again.
     */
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

    /**
     * Only subclasses that override this can render; on any other holder, render throws before the
     * holder is recycled.
     */
    protected void onRender() {
        throw new UnsupportedOperationException("This implementation of BufferHolder does not support rendering.");
    }

    /**
     * Holders not created by a Pool have no mPool and are simply dropped here.
     */
    private void recycle() {
        if (mPool != null) {
            mPool.recycle(this);
        }
    }

    public static final class Pool {
        private static final int POOL_SIZE = 8;

        private final Class mClass;
        /**
         * The bounded queue caps idle holders at POOL_SIZE; once it is full, offer returns false
         * and the extra holder is left for garbage collection.
         */
        private final Queue mQueue = new ArrayBlockingQueue(POOL_SIZE);

        private Pool(Class cls) {
            mClass = cls;
        }

        public static Pool of(Class cls) {
            return new Pool(cls);
        }

        public final BufferHolder obtain() {
            BufferHolder bufferHolder = (BufferHolder)mQueue.poll();
            if (bufferHolder == null) {
                // Pool is empty: create a new holder bound to this pool
                try {
                    // This needs an accessible no-argument constructor; if creation fails, the
                    // error is logged and obtain returns null.
                    bufferHolder = (BufferHolder)mClass.newInstance();
                    bufferHolder.mPool = this;
                } catch (Throwable t) {
                    Log.e("BufferHolder", "", t);
                }
            }
            return bufferHolder;
        }

        final void recycle(BufferHolder bufferHolder) {
            mQueue.offer(bufferHolder);
        }

    }

}
