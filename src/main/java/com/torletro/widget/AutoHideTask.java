/*
 * Delayed job that hides a control bar when it runs, unless cancel() was called first or the bar's
 * keepVisible flag is set at that moment.
 */
package com.torletro.widget;

final class AutoHideTask implements Runnable {
    final ControlBar bar;
    boolean cancelled;

    AutoHideTask(final ControlBar bar) {
        this.bar = bar;
        this.cancelled = false;
    }

    final void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
        if (!cancelled && !bar.keepVisible) {
            bar.hideBar();
        }
    }
}
