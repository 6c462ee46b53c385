package com.torletro.mediagrid.RenderPackage;

/**
 * A tap waiting for the pressed slot to be drawn before its task runs.
 */
public final class PendingRequest {
    public final int index;
    public final Runnable task;
    public long startTime;

    /**
     * The index is the pressed slot; the task runs after RenderLoader.invalidate has asked for a
     * redraw.
     */
    public PendingRequest(int index, Runnable task) {
        this.index = index;
        this.task = task;
    }
}
