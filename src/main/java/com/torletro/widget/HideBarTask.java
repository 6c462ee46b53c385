/*
 * UI-thread job that hides a control bar. It cancels any pending auto-hide and clears the pinned
 * flag. It then either starts the hide animation or hides the bar at once and notifies the
 * visibility listener.
 */
package com.torletro.widget;

import android.view.View;

final class HideBarTask implements Runnable {
    final ControlBar bar;

    HideBarTask(final ControlBar bar) {
        this.bar = bar;
    }

    @Override
    public final void run() {
        bar.cancelAutoHide();
        bar.keepVisible = false;
        // If the bar is already hidden, the flag reset above still applies, but no animation or
        // callback runs.
        if (!bar.shown) return;

        bar.shown = false;
        bar.resetAnimations();
        if (bar.hideAnimation != null) {
            bar.hideAnimation.setAnimationListener(bar.hideListener);
            bar.startAnimation(bar.hideAnimation);
            // With an animation the task stops here, so the GONE state and the onHidden call below
            // are reached only when no hide animation is set.
            return;
        }

        bar.setVisibility(View.GONE);
        if (bar.listener != null) bar.listener.onHidden();
    }
}
