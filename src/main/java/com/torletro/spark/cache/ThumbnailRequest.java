/*
 * Holds one thumbnail generation request: its media-store id, media type, display name, and either
 * a callback item or a data string. The request's state is read and written only through
 * synchronized accessors, so other threads can poll isCanceled or getState while it is being
 * processed. cancelThumbnail asks the platform media store to stop generating the thumbnail for
 * this id.
 */
package com.torletro.spark.cache;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.torletro.ads.LogHelper;
import com.torletro.spark.loader.MediaItem;

final class ThumbnailRequest {
	long id = 0l;
	int mediaType = 0;

	String name = null;

	MediaItem callback = null;
	/**
	 * Two seconds, in milliseconds.
	 */
	long timeoutMillis = 2 * 1000l;

	String data = null;

	private RequestState state = RequestState.Prepared;

	private String cachedText = null;

	ThumbnailRequest(long requestId, int mediaType, String name) {
		this.id = requestId;
		this.mediaType = mediaType;
		this.name = name;
	}

	ThumbnailRequest(long requestId, int mediaType, String name, MediaItem callback) {
		this(requestId, mediaType, name);
		this.callback = callback;
	}

	ThumbnailRequest(long requestId, int mediaType, String name, String data) {
		this(requestId, mediaType, name);
		this.data = data;
	}

	final synchronized boolean isCanceled() {
		return state == RequestState.Canceled;
	}

	final synchronized void cancel() {
		setState(RequestState.Canceled);
	}

	final void cancelThumbnail(ContentResolver contentResolver) {
		LogHelper.logMessage("w", ThumbnailManager.TAG, "Cancel " + this.toString());
		// Type 2 cancels through the video thumbnail API and type 3 through the image one; any
		// other type logs the cancel but asks the media store for nothing.
		if (mediaType == 2)
			MediaStore.Video.Thumbnails.cancelThumbnailRequest(contentResolver, this.id);
		else if (mediaType == 3)
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(contentResolver, this.id);			
	}

	@Override
	public final String toString() {
		// Built once on first use, so a later change to id or name is not reflected.
		if (this.cachedText == null)
			cachedText = this.id + ": " + this.name;
		return cachedText;
	}

	public final synchronized void setState(RequestState state) {
		this.state = state;
	}

	public final synchronized RequestState getState() {
		return this.state;
	}
}
