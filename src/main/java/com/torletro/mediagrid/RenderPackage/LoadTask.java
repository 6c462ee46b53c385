package com.torletro.mediagrid.RenderPackage;

import android.graphics.Bitmap;

import com.torletro.mediagrid.util.DecodeRequest;
import com.torletro.mediagrid.util.DecodeResult;

/**
 * Loads one bitmap in the background: startLoad submits the job (createJob), pauseLoad cancels a
 * running one so it can be started again, recycle drops it for good. When the job is done the
 * bitmap is kept and notifyDone is called (on the decoder thread).
 */
public abstract class LoadTask implements DecodeRequest {
    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int LOADED = 2;
    private static final int RECYCLED = 3;

    private int state = IDLE;
    private DecodeResult job;
    private Bitmap bitmap;

    protected abstract DecodeResult createJob(DecodeRequest request);

    protected abstract void discardBitmap(Bitmap bitmap);

    protected abstract void notifyDone();

    /**
     * Only an idle task starts. A loading, loaded or recycled task ignores the call, so a recycled
     * task never restarts.
     */
    public final synchronized void startLoad() {
        if (state == IDLE) {
            state = LOADING;
            job = createJob(this);
        }
    }

    public final synchronized void pauseLoad() {
        // Only a running load goes back to idle; a loaded bitmap stays loaded.
        if (state == LOADING) {
            if (job != null) {
                job.cancel();
            }
            job = null;
            state = IDLE;
        }
    }

    /**
     * Final state: afterwards startLoad does nothing. A held bitmap goes to discardBitmap once.
     */
    public final synchronized void recycle() {
        if (job != null) {
            job.cancel();
            job = null;
        }
        if (bitmap != null) {
            discardBitmap(bitmap);
            bitmap = null;
        }
        state = RECYCLED;
    }

    public final synchronized boolean isLoading() {
        return state == LOADING;
    }

    protected final synchronized Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public final void onDone(DecodeResult result) {
        synchronized (this) {
            // A result from a cancelled or replaced job is ignored. If the task was recycled
            // meanwhile, that bitmap is discarded rather than kept.
            if (state != LOADING || result != job) {
                Object r = result.get();
                if (r instanceof Bitmap && state == RECYCLED) {
                    discardBitmap((Bitmap) r);
                }
                return;
            }
            job = null;
            bitmap = (Bitmap) result.get();
            state = LOADED;
        }
        // Called outside the lock, so notifyDone runs without holding this task's monitor.
        notifyDone();
    }
}
