/*
 * Mutable record for one media entry: paths, caption, size, location, timing and display state,
 * plus the ItemTemplate used to draw it. MediaDataController hands out copies made by the copy
 * constructor, and createThumbnailTask wraps the thumbnail path in a ThumbnailLoadTask for
 * background decoding.
 */
package com.torletro.mediagrid;

import android.app.Activity;

import com.torletro.mediagrid.util.BackgroundJob;

public final class MediaItem {
    private static long idCounter = 0L;
    public String caption = "";
    public String thumbnailPath = "";
    public String filePath = "";
    public int width = 0;
    public int height = 0;
    public int type = 0;
    public String subtitle = "";
    public double latitude = 0.0;
    public double longitude = 0.0;
    public long size = 0;
    public long duration = 0;
    public long modified = 0;
    public long dateAdded = 0;

    public int rotation = 0;
    public int flags = 0;
    public boolean selected = false;
    protected long loadTime;
    public ItemTemplate style = null;
    public int state = 0;

    public int id = -1;

    /**
     * The task receives thumbnailPath as it is now, so later changes to the field do not reach it.
     */
    public final BackgroundJob createThumbnailTask(final Activity activity, final int sampleSize) {
        return new ThumbnailLoadTask(this, activity, this.thumbnailPath, sampleSize);
    }

    @Override
    public final String toString() {
        return "id:" + this.id + " thumbnailPath:" + this.thumbnailPath + " caption:" + this.caption + " state:" + this.state;
    }

    public final String getCaption() {
        return this.caption;
    }

    public final int getType() {
        return this.type;
    }

    public MediaItem() {
    }

    public MediaItem(final int width) {
        this.width = width;
        this.loadTime = 0L;
    }

    /**
     * Copies id, caption, subtitle, location, size, paths, type, dateAdded, style, state, flags
     * and selected; width is set from the int argument, loadTime is 0, and height, rotation,
     * duration and modified keep their defaults.
     */
    public MediaItem(final MediaItem mediaItem, final int width) {
        this(width);
        this.id = mediaItem.id;
        this.caption = mediaItem.caption;
        this.subtitle = mediaItem.subtitle;
        this.latitude = mediaItem.latitude;
        this.longitude = mediaItem.longitude;
        this.size = mediaItem.size;
        this.filePath = mediaItem.filePath;
        this.type = mediaItem.type;
        this.dateAdded = mediaItem.dateAdded;
        this.thumbnailPath = mediaItem.thumbnailPath;
        this.style = mediaItem.style;
        this.state = mediaItem.state;
        this.flags = mediaItem.flags;
        this.selected = mediaItem.selected;
    }
}
