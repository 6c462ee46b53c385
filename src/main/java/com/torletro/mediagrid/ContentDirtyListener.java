/*
 * Callback that MediaDataController posts to its Handler when the total size changes.
 */
package com.torletro.mediagrid;

public interface ContentDirtyListener {
    void onContentDirty();
}
