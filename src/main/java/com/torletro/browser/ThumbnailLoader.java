/*
 * Loads a row's album art off the UI thread. It first checks the adapter's bitmap cache, maps http
 * thumbnails to a locally cached file, then decodes and squares the image at the adapter's
 * thumbnail size. The result is applied only if the row holder still shows the same position.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.NetworkHelper;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadType;

import java.io.File;

final class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
        final AlbumTrackListAdapter owner;
        final RowHolder holder;
        final int position;

        ThumbnailLoader(AlbumTrackListAdapter owner, RowHolder holder, int position) {
            this.owner = owner;
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected final Bitmap doInBackground(String... params) {
            String thumbnailPath = params[0];
            Bitmap bm = owner.bitmapCache.get(thumbnailPath);
            // A recycled bitmap, as left by release, is treated as a miss and decoded again.
            if (bm == null || bm.isRecycled()) {
                if (thumbnailPath.startsWith("http")) {
                    final File cacheFile = NetworkHelper.getCacheFile(owner.host, thumbnailPath, DownloadType.THUMBNAIL);
                    // A remote thumbnail that has not been downloaded yet returns null, and
                    // onPostExecute then shows the default artwork.
                    if ((cacheFile == null) || cacheFile.isDirectory() || !cacheFile.exists()) {
                        return null;
                    }
                    thumbnailPath = cacheFile.getPath();
                }
               bm = BitmapUtil.createSquareBitmap(BitmapUtil.decodeSampledBitmapFromUri(thumbnailPath,
                        owner.thumbnailSize, owner.thumbnailSize, -1), 50);
                if (bm != null) {
                    // cache under the requested key so later lookups hit
                    owner.bitmapCache.put(params[0], bm);
                }
            }
            return bm;
        }

    @Override
    protected final void onPostExecute(Bitmap bm) {
        // The holder may have been rebound to another item while loading; a mismatched rowId means
        // the result belongs to a different row and is dropped.
        if (this.holder.rowId == position) {
            if (bm != null) {
                holder.albumArt.setImageBitmap(bm);
            } else {
                holder.albumArt.setImageResource(R.drawable.browser_music_grid);
            }
            holder.albumArt.setVisibility(View.VISIBLE);
        }
    }

    }
