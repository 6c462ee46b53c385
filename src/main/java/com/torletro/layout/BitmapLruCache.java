/*
 * Keeps up to 15 bitmaps by string key, using a HashMap for lookup and a doubly linked list
 * between two sentinel nodes that orders entries newest first. New keys go right after head; once
 * the map holds more than 15, the node before tail is recycled, unlinked and dropped from the map.
 */
package com.torletro.layout;

import android.graphics.Bitmap;

import java.util.HashMap;

final class BitmapLruCache {
    HashMap map = new HashMap();
    private int maxSize = 15;
    private CacheEntry head = new CacheEntry((String) null, (Bitmap) null);
    private CacheEntry tail = new CacheEntry((String) null, (Bitmap) null);

    public BitmapLruCache() {
        this.head.next = this.tail;
        this.tail.prev = this.head;
    }

    /**
     * Recycles the bitmap and unlinks the node but leaves the map alone, so the caller must remove
     * the key itself, as put does.
     */
    final synchronized void removeEntry(CacheEntry entry) {
        if (entry.bitmap != null) {
            entry.bitmap.recycle();
            entry.bitmap = null;
        }

        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
    }

    public final synchronized void put(String key, Bitmap bitmap) {
        CacheEntry entry = (CacheEntry) this.map.get(key);
        // Replacing a key's bitmap keeps the node where it is, so eviction order follows first
        // insertion.
        if (entry != null) {
            if (entry.bitmap != null) {
                entry.bitmap.recycle();
            }

            entry.bitmap = bitmap;
        } else {
            entry = new CacheEntry(key, bitmap);
            this.map.put(key, entry);
            entry.next = this.head.next;
            entry.prev = this.head;
            this.head.next.prev = entry;
            this.head.next = entry;
            if (this.map.size() > this.maxSize) {
                CacheEntry eldest = this.tail.prev;
                this.removeEntry(eldest);
                this.map.remove(eldest.key);
            }

        }
    }
}
