/*
 * Per-row view cache kept as a list row's tag. ThumbDecodeThread reads it back from the row to set
 * the thumbnail bitmap, hide the loading view and show the image view; position starts at -1 and
 * path starts null.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder
{
	final MusicListAdapter owner;

	public String path;

	public Bitmap thumbnail;

	public ImageView thumbView;
	public ImageView loadingView;
	
	public TextView titleView;
	public TextView subtitleView;
	
	public int position;

	public View container;
	
	ViewHolder(MusicListAdapter adapter) {
		this.owner = adapter;
		
		this.path = null;
		this.thumbnail = null;
		this.thumbView = null;
		this.loadingView = null;
		this.titleView = null;
		this.subtitleView = null;
		this.position = -1;
		this.container = null;
	}
}
