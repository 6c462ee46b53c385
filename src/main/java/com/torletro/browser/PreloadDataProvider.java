/*
 * Gives the grid the media items that MediaBrowserView.addData produces, blocking the loading
 * thread on the owner's dataLock. It first waits while a batch is still being added. When the
 * requested start is at or past the number of items added so far, it clears the list, asks the
 * host for the next 50 items through onEndOfData and waits for a wake-up. It returns the owner's
 * shared list object itself.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.mediagrid.MediaItem;
import com.torletro.mediagrid.MediaListLoader;

import java.util.ArrayList;

/** Supplies the preloaded media items and asks the host for more data
 *  through the preload callback when the requested start is past the loaded items.
 */
final class PreloadDataProvider implements MediaListLoader {

	private int preloadOffset;
	/**
	 * True while a request to the host is outstanding. Another call during that time returns null
	 * instead of sending a second request.
	 */
	private boolean waitingForEnd;
	final MediaBrowserView owner;

	PreloadDataProvider(MediaBrowserView owner) {
		this.owner = owner;
		preloadOffset = 50;
		waitingForEnd = false;
	}

	@Override
	public final ArrayList loadMediaList(int height){
		if (owner.preloadCallback == null)
			return null;
		// The height argument is used as the start index; for example, 100 requests items 100 to
		// 150.
		int start = height;
		int end = start + preloadOffset;				
		if (waitingForEnd) {
			// a request for more data is already pending
			return null;
		}			
		synchronized (owner.dataLock) {
			while (owner.addingData) {
				try {
					Log.i(MediaBrowserView.TAG, "onGetDataPreLoadSync isadding... waiting...");
					owner.dataLock.wait();
				} catch (InterruptedException e) {
					Log.e(MediaBrowserView.TAG, "onGetDataPreLoadSync::Cannot wait ", e);
				}
			}
			Log.i(MediaBrowserView.TAG,"onGetDataPreLoadSync start " + start + " end " + end + " mLastDataIdx " + owner.lastDataIdx);
			// With 50 items added since the last clear, a start of 50 sends a new request, while a
			// start of 20 returns the current list unchanged.
			if (start >= owner.lastDataIdx)
			{
				Log.i(MediaBrowserView.TAG, "onGetDataPreLoadSync start getting by endOfDataHandler... waiting...");
				owner.dataList.clear();
				waitingForEnd = true;
				Log.i(MediaBrowserView.TAG, "onGetDataPreLoadSync mReloadedDatas.size():" + owner.dataList.size());						
				owner.preloadCallback.onEndOfData(start, end);					
				try {
					// wait releases dataLock so addData can append. It returns when addData gets
					// its last item or clearAll notifies, and the list then holds only the new
					// batch.
					owner.dataLock.wait();
				} catch (InterruptedException e) {
					Log.e(MediaBrowserView.TAG, "onGetDataPreLoadSync::Cannot wait ", e);
				}					
				waitingForEnd = false;
			}						
			if (owner.dataList.size() > 0 && owner.dataList.get(0) != null) 
				Log.i(MediaBrowserView.TAG,"onGetDataPreLoadSync END -- size:" + owner.dataList.size() + " first:"+((MediaItem)owner.dataList.get(0)).caption);
		}
		return owner.dataList;
	}
}
