package com.torletro.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

final class FixedSpeedScroller extends Scroller {

    // the default animation duration
    private int duration = ScrollDuration.SHORT.getDuration();

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    // Sets the scroller's duration.
    public final void setDuration(ScrollDuration duration) {
        // A null duration keeps the current value.
        if (duration != null) {
            this.duration = duration.getDuration();
        }
    }

    /**
     * Every scroll, including ones the pager starts itself after a fling, uses the duration set
     * here.
     */
    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore required duration, use our local value.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy) {
        // Ignore required duration, use our local value.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

}
