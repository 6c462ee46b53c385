/*
 * Loads media items page by page from a MediaListLoader and keeps only the latest page in memory.
 * getMedia works through the cached page by call count, and once a page's calls are spent the
 * cache is replaced by the next page starting at lastIndex. setTotalSize records the item count
 * and posts a dirty notification, which runs dirtyListener on the Handler's thread. Every public
 * method synchronizes on the instance.
 */
package com.torletro.mediagrid;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public final class MediaDataController {
    private ArrayList<MediaItem> cache = new ArrayList<>();
    int totalSize = 0;
    private int loadedCount = 0;
    /**
     * Calls left before the cached page is replaced; it starts at 0, so the first getMedia call
     * loads a page.
     */
    private int reloadedSize = 0;
    private int lastIndex = 0;
    /**
     * Position of the first item in the cached page, used to turn a position into a cache index.
     */
    private int tempLastIndex = 0;
    public MediaListLoader mediaProvider = null;
    private Handler handler = null;
    public MediaDataController(Handler handler) {
        this.handler = handler;
    }

    public synchronized void setTotalSize(int totalSize) {
        Log.i("CLMediaDataController", "setTotalMediaSize " + totalSize);
        this.totalSize = totalSize;
        notifyContentDirty();
    }

    /**
     * Resets paging to position 0 so the next getMedia loads from the start; unlike setTotalSize,
     * it posts no notification.
     */
    public synchronized void clearAll() {
        Log.i("CLMediaDataController", "clearAll");
        loadedCount = 0;
        reloadedSize = 0;
        tempLastIndex = 0;
        lastIndex = 0;
        totalSize = 0;
        cache.clear();
    }

    private synchronized void notifyContentDirty() {
        Log.w("CLMediaDataController", "contentDirty");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dirtyListener != null){
                    dirtyListener.onContentDirty();
                }
            }
        });

    }

    ContentDirtyListener dirtyListener = null;

    /**
     * The page is chosen by call count, not by position: with pages of 20 items, the first call
     * loads the page at 0 and the 21st call loads the page at 20 whatever position it asks for.
     * Returns a copy of the cached item, or null when the loader returns nothing or position lies
     * outside the cached page. mediaProvider must be set before the first call.
     */
    public synchronized MediaItem getMedia(int position) {
        MediaItem mediaItem = null;
        reloadedSize--;
        if(reloadedSize <= 0) {
            // if not more, clear and reload
            Log.i("CLMediaDataController", "getMediaSync index:"+position + " mReloadedSize:"+reloadedSize + " mLastIndex:"+lastIndex);
            cache.clear();
            ArrayList<MediaItem> mediaItems = mediaProvider.loadMediaList(lastIndex);
            if (mediaItems != null && mediaItems.size() > 0) {
                cache.addAll(mediaItems);
                reloadedSize = cache.size();
                tempLastIndex = lastIndex;
                lastIndex += reloadedSize;
                loadedCount += reloadedSize;
                Log.i("CLMediaDataController", "getMediaSync onGetDataPreLoad mReloadedSize:"+reloadedSize + " mLoadedSize:"+loadedCount+ " mLastIndex:"+lastIndex+ " mTempLastIndex:"+tempLastIndex);

            } else {
                // no items, do nothing
                return null;
            }
        }
        // get item at index from cache
        int pos = position - tempLastIndex;
        // A position before tempLastIndex or past the page gives null without loading another
        // page.
        if( pos < cache.size() && pos >= 0) {
            MediaItem item = cache.get(pos);
            if(item == null) {
                mediaItem = null;
            }
            else {
                // The copy receives position as its int argument.
                mediaItem = new MediaItem(item, position);
            }
        }
        return mediaItem;
    }
}
