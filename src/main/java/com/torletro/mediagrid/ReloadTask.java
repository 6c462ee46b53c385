/*
 * Background thread that fills a MediaWindowAdapter with one item per loop pass. It waits on its
 * own monitor until notifyDirty sets dirty, then copies the controller's totalSize into the
 * adapter if it changed, asks getNewInfo for the next index and fetches that item from the
 * controller. An item inside the adapter's content range is stored under the adapter's lock and
 * reported to the listener. terminate clears running and wakes the thread so the loop ends after
 * its current pass.
 */
package com.torletro.mediagrid;

import android.util.Log;

import com.torletro.mediagrid.util.Utils;

final class ReloadTask extends Thread {
    final MediaWindowAdapter adapter;
    /**
     * Written by other threads through notifyDirty and terminate and read by the loop, hence
     * volatile.
     */
    private volatile boolean dirty;
    private volatile boolean running;

    private ReloadTask(final MediaWindowAdapter adapter) {
        super();
        this.running = true;
        this.dirty = false;
        this.adapter = adapter;
    }

    ReloadTask(final MediaWindowAdapter adapter, final byte b) {
        this(adapter);
    }

    @Override
    public final void run() {
        // While true the loop waits for a dirty notification before working; it starts true so
        // nothing loads before the first notifyDirty, and it stays false while getNewInfo returns
        // indexes, so loading continues without further notifications.
        boolean checkDirtySize = true;
        // Background priority keeps loading off the UI's share of the CPU.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Log.i("CLMediaDataRenderAdapter", "ReloadTask::looping start");
        while (this.running) {
            synchronized (this) {
                // Waits through Utils.waitWithoutInterrupt on this object, the monitor that
                // notifyDirty and terminate notify; continue re-checks running afterwards.
                if (this.running && (!this.dirty && checkDirtySize)) {
                    Log.d("CLMediaDataRenderAdapter", "ReloadTask waitWithoutInterrupt");
                    Utils.waitWithoutInterrupt(this);
                    continue;
                }
                // Once every item is loaded, it idles until the next dirty notification.
                if (!this.dirty && this.adapter.size > 0 && this.adapter.size == this.adapter.items.size()) {
                    Log.d("CLMediaDataRenderAdapter", "ReloadTask waitWithoutInterrupt");
                    Utils.waitWithoutInterrupt(this);
                    continue;
                }
            }

            if (this.running) {
                // Cleared before the work, so a notification arriving during this pass causes
                // another pass.
                this.dirty = false;
                // A size change also moves contentEnd and windowEnd to the new size, so items up
                // to it pass the content and window checks below; onSizeChanged runs on this
                // thread.
                if (this.adapter.size != this.adapter.controller.totalSize) {
                    Log.i("CLMediaDataRenderAdapter", "ReloadTask checkSize old:" + this.adapter.size + " new:" + this.adapter.controller.totalSize);
                    this.adapter.size = this.adapter.controller.totalSize;
                    this.adapter.contentEnd = this.adapter.size;
                    this.adapter.windowEnd = this.adapter.size;
                    if (this.adapter.listener != null) {
                        this.adapter.listener.onSizeChanged(this.adapter.size);
                    }
                }
                if (this.running) {
                    final ReloadRequest info = this.getNewInfo();
                    // with nothing to load, wait for the next dirty notification
                    checkDirtySize = info == null;
                    if (info != null) {
                        // An index at or past totalSize is not fetched.
                        if (info.index < this.adapter.controller.totalSize) {
                            Log.i("CLMediaDataRenderAdapter", "ReloadTask getMediaSync " + info.index);
                            info.item = this.adapter.controller.getMedia(info.index);
                            if (info.item == null) {
                                Log.w("CLMediaDataRenderAdapter", "ReloadTask No Media at #" + info.index);
                                // A null item stops further passes until the next dirty
                                // notification.
                                checkDirtySize = true;
                            } else {
                                // Stores only while the task is still attached to the adapter and
                                // the index lies inside the content range.
                                if (this.adapter.reloadTask != null) {
                                    if (info.index >= this.adapter.contentStart) {
                                        if (info.index < this.adapter.contentEnd) {
                                            synchronized (this.adapter.lock) {
                                                // A clearAll during this pass has set the size to 0
                                                // and emptied the items, so this item is stale.
                                                if (this.adapter.size != 0) {
                                                    this.adapter.items.put(info.index, info.item);
                                                    Log.d("CLMediaDataRenderAdapter",
                                                            "ReloadTask mSetVersion info.index:" + info.index + " caption:"
                                                                    + info.item.caption);
                                                    this.adapter.notifyItemLoaded(info.index);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Cleared after the first pass so later passes continue from items.size()
                    // instead of 0.
                    this.adapter.needsReload = false;
                }
            }
        }
        Log.i("CLMediaDataRenderAdapter", "ReloadTask::looping finish");
    }

    /**
     * Picks the next index: none when size is 0, 0 when needsReload is set, otherwise the count of
     * items already held. With 5 items held and needsReload false, index 5 is requested.
     */
    private ReloadRequest getNewInfo() {
        int n;
        if (this.adapter.size == 0) {
            n = -1;
        } else if (this.adapter.needsReload) {
            n = 0;
        } else {
            n = this.adapter.items.size();
        }
        Log.d("CLMediaDataRenderAdapter",
                "ReloadTask getNewInfo index:" + n + " mContentStart:" + this.adapter.contentStart
                        + " mContentEnd:" + this.adapter.contentEnd + " mSize:" + this.adapter.size);
        if (n == -1) {
            return null;
        }
        final ReloadRequest request = new ReloadRequest((byte) 0);
        request.index = n;
        return request;
    }

    /**
     * Synchronized because notifyAll needs the monitor the loop waits on.
     */
    public final synchronized void notifyDirty() {
        this.dirty = true;
        this.notifyAll();
    }

    /**
     * Returns at once; the thread finishes after its current pass.
     */
    public final synchronized void terminate() {
        this.running = false;
        this.notifyAll();
    }
}
