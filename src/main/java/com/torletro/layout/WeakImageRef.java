/*
 * Keeps the PhotoPlayerView only weakly so the view can be garbage-collected; readers call get()
 * and treat null as no view.
 */
package com.torletro.layout;

import com.torletro.huf4android.PhotoPlayerView;

import java.lang.ref.WeakReference;

final class WeakImageRef {

    final PhotoPlayerController owner;
    
    WeakReference imageRef;
    
    public WeakImageRef(PhotoPlayerController owner, PhotoPlayerView img) {
        super();
        this.owner = owner;
        this.imageRef = null;
        // WeakReference will destroy by GC
        this.imageRef = new WeakReference(img);
    }

}
