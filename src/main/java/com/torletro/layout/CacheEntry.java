/*
 * A node in the cache's doubly linked list, pairing a string key and bitmap with links to its
 * neighbours.
 */
package com.torletro.layout;

import android.graphics.Bitmap;

final class CacheEntry {
    public String key;
    public Bitmap bitmap = null;
    public CacheEntry next;
    public CacheEntry prev;

    public CacheEntry(String k, Bitmap bmp) {
        this.key = k;
        this.bitmap = bmp;
    }
}
