/*
 * Relays media grid events back to the owning MediaBrowserView. Clicks go to its click listener,
 * and item-count and layout changes go to its preload callback. Each call reads the owner's field
 * at call time and is skipped while that target is null.
 */
package com.torletro.browser;

import android.util.Log;

import com.torletro.mediagrid.MediaGridListener;

final class ItemCountObserver implements MediaGridListener {
	final MediaBrowserView owner;

	ItemCountObserver(MediaBrowserView owner) {
		this.owner = owner;
	}

	@Override
    public final void onRowClick(int pos) {
		if (owner.clickListener != null)
			owner.clickListener.onRowClick(pos);
	}

	@Override
	public final void onRowLongClick(int pos) {
		if (owner.clickListener != null)
			owner.clickListener.onRowLongClick(pos);
	}

	@Override
	public final void onItemCountChanged() {
		Log.i(MediaBrowserView.TAG, "onItemCountChanged");
		// Set before the callback runs, so isDataChanged() reports true from here until the next
		// start(), even if the preload callback is null.
		owner.dataChanged = true;
		if (owner.preloadCallback != null)
			owner.preloadCallback.onItemCountChanged();
	}

	@Override
	public final void onLayoutChanged() {
		if (owner.preloadCallback != null)
			owner.preloadCallback.onLayoutChanged();
	}
}
