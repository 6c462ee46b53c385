/*
 * Holds a rectangle as four float edges (left, top, right, bottom) together with the
 * PhotoPlayerController it belongs to.
 */
package com.torletro.layout;

final class Bounds {
    final PhotoPlayerController owner;
    float left;
    float top;
    float right;
    float bottom;

    public Bounds(PhotoPlayerController owner, float left, float top, float right, float bottom) {
        this.owner = owner;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
