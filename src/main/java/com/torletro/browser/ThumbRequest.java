/*
 * Holds one queued thumbnail decode, with its source path, list position, whether to update the
 * UI, and the thread that owns it.
 */
package com.torletro.browser;

final class ThumbRequest
{
	public String path;
	public int position;
	public boolean notifyUi;
	final ThumbDecodeThread owner;

	ThumbRequest(ThumbDecodeThread imageLoader) {
		this.owner = imageLoader;
	}
}
