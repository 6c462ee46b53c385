/*
 * Stand-in for the extra playback interface of the product's advanced engine SDK (playback rate,
 * frame stepping, frame capture), which can't be had here. It holds just the members the
 * sessions implement.
 */
package com.torletro.media.extra;

import android.graphics.Bitmap;

public interface AdvancedPlayer {
    /** Rate in tenths of a percent: 1000 is normal speed. */
    void setPlaybackRate(int rate);

    int getPlaybackRate();

    /** {lowest, highest} rate in the same units. */
    int[] getRateChangeCapability();

    void forwardStep();

    void backwardStep();

    Bitmap captureFrame();
}
