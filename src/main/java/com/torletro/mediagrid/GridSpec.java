package com.torletro.mediagrid;

/**
 * Paddings (in pixels) kept around a media grid.
 */
public final class GridSpec {
    public int left;
    public int top;
    public int right;
    public int bottom;

    /** A named spec without paddings. */
    public GridSpec(String name) {
    }

    /** Paddings given as {left, top, right, bottom}; missing values stay 0. */
    public GridSpec(int[] paddings) {
        // A null array leaves every padding at 0; {4, 8} gives left 4, top 8, right 0 and bottom
        // 0.
        if (paddings != null) {
            left = paddings.length > 0 ? paddings[0] : 0;
            top = paddings.length > 1 ? paddings[1] : 0;
            right = paddings.length > 2 ? paddings[2] : 0;
            bottom = paddings.length > 3 ? paddings[3] : 0;
        }
    }
}
