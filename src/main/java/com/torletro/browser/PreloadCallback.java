package com.torletro.browser;

/** Notifies the host of item count and layout changes and of requests for more data. */
public interface PreloadCallback
{
	void onItemCountChanged();
	void onLayoutChanged();
	/**
	 * Requests items from start up to end; the host answers through addData, ending the batch with
	 * lastItem true.
	 */
	void onEndOfData(int start, int end);
}
