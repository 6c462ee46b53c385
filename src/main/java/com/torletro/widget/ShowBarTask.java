/*
 * UI-thread job that shows a control bar, optionally pinned so that auto-hide leaves it up. It
 * follows the same animation-or-immediate flow as the hide task.
 */
package com.torletro.widget;

import android.view.View;

final class ShowBarTask implements Runnable {
    private final boolean visible;
    final ControlBar bar;

    ShowBarTask(final ControlBar bar, final boolean visible) {
        this.bar = bar;
        this.visible = visible;
    }

    @Override
    public final void run() {
        bar.cancelAutoHide();
        // This is stored before the shown check, so a repeat call can pin or unpin a bar that is
        // already visible.
        bar.keepVisible = visible;
        if (bar.shown) {
            // If the bar is already visible, only the auto-hide timer is restarted.
            bar.restartAutoHide();
            return;
        }

        bar.shown = true;
        bar.resetAnimations();
        if (bar.showAnimation != null) {
            bar.showAnimation.setAnimationListener(bar.showListener);
            bar.startAnimation(bar.showAnimation);
            // With an animation, the VISIBLE state and the onShown call below are skipped.
            return;
        }

        bar.setVisibility(View.VISIBLE);
        if (bar.listener != null) bar.listener.onShown();
    }
}
