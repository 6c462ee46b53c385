/*
 * Plain mutable holder for one item's alpha, offset, scale, span and index values; visible starts
 * false.
 */
package com.torletro.mediagrid;

public final class ItemGeometry {
    public float alpha;
    public float endAlpha;
    public float offsetX;
    public float offsetY;
    public float scaleX;
    public float scaleY;
    public int spanCount;
    public int itemCount;
    public int itemIndex;
    public boolean visible = false;

}
