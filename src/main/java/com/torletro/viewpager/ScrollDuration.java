package com.torletro.viewpager;

/**
 * Predefined Scroller scrolling duration.
 */
enum ScrollDuration {

    // Short - 10ms
    SHORT(10),
    
    // Normal - 600ms
    NORMAL(600),
    
    // Long - 1s
    LONG(1000);

    /**
     * Duration in milliseconds, passed to Scroller.startScroll.
     */
    private int duration;

    private ScrollDuration(int duration) {
        this.duration = duration;
    }

    public final int getDuration() {
        return this.duration;
    }

}
