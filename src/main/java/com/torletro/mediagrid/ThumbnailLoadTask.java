package com.torletro.mediagrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.NetworkHelper;
import com.torletro.mediagrid.util.BackgroundJob;
import com.torletro.mediagrid.util.JobContext;
import com.torletro.spark.download.DownloadType;

import java.io.File;

final class ThumbnailLoadTask implements BackgroundJob {
    final MediaItem item;
    private String thumbnailPath;

    @Override
    public final Object run(final JobContext jobContext) {
        Bitmap bitmap = null;
        if (this.thumbnailPath == null || this.thumbnailPath.isEmpty()) {
            return bitmap;
        }
        if (jobContext.isCancelled()) {
            return null;
        }
        if (this.thumbnailPath.indexOf("content://") >= 0) {
            bitmap = BitmapUtil.decodeSampledBitmapFromUri(this.thumbnailPath, 512, 512, 2);
        } else {
            if (this.thumbnailPath.indexOf("http") == 0) {
                final File cacheFile = NetworkHelper.getCacheFile(this.activity, this.thumbnailPath, DownloadType.THUMBNAIL);
                if (jobContext.isCancelled()) {
                    return null;
                }
                if (cacheFile != null && cacheFile.exists()) {
                    this.thumbnailPath = cacheFile.getPath();
                }
            }
            // A path that still starts with http means no cached file was found, so nothing is
            // decoded.
            if (this.thumbnailPath.indexOf("http") == 0) {
                return null;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and drops alpha; an inSampleSize of 4 decodes a
            // quarter of the width and height.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = this.sampleSize;
            bitmap = BitmapFactory.decodeFile(this.thumbnailPath, options);
        }
        // A bitmap decoded after cancellation is discarded.
        if (jobContext.isCancelled()) {
            bitmap = null;
        }
        return bitmap;
    }

    public ThumbnailLoadTask(final MediaItem item, final Activity activity, final String thumbnailPath, final int sampleSize) {
        this.item = item;
        this.thumbnailPath = thumbnailPath;
        this.activity = activity;
        this.sampleSize = sampleSize;
    }

    protected Activity activity;
    private int sampleSize;
}
