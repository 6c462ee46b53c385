package com.torletro.mediagrid;

/**
 * Index and fetched item for one ReloadTask step; starts at -1 with no item.
 */
final class ReloadRequest {
    public MediaItem item;
    public int index;

    private ReloadRequest() {
        this.item = null;
        this.index = -1;
    }
    ReloadRequest(byte b) {
        this();
    }
}
