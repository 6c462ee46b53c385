package com.torletro.spark.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * The thread on which MediaStoreObserver's content observers are called: it prepares a looper,
 * hands a handler on it to the observer, then loops until release() quits it.
 */
final class LooperThread extends Thread
{
    private final MediaStoreObserver outer;

    LooperThread(MediaStoreObserver outer, String name)
    {
        super(name);
        this.outer = outer;
    }

    @Override
    public void run()
    {
        Looper.prepare();
        // handler is set from this thread after start(), so it stays null until run() reaches this
        // line.
        outer.handler = new Handler(Looper.myLooper());
        Looper.loop();
    }
}
