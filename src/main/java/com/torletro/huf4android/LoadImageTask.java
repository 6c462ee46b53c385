/*
 * Loads a full-size image for one cache key on a background executor thread and reports the result
 * to the page through hufHost.CallJSFunction. With useCache set, it builds a fresh BitmapHolder
 * and replaces the cache entry; otherwise it reloads the holder already cached under the key.
 * Decoding only happens when a holder exists and the view's poolReady flag is set. In that case JS
 * receives onImgLoadFailure or onImgLoadComplete; otherwise it receives resetNeedReload. The
 * bitmap the holder held before reloading is recycled only after a successful load has been
 * reported.
 */
package com.torletro.huf4android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class LoadImageTask implements Runnable
{
    /**
     * Owning view; this task reads and writes its imageCache, display size, host, controller and
     * flags from the executor thread.
     */
    final PhotoPlayerView outer;
    final String key;
    /**
     * True builds a new holder and replaces the cache entry; false reuses the cached holder and
     * skips reloading when it is already in STATE_REMOTE.
     */
    final boolean useCache;
    /**
     * Parsed as the source width handed to BitmapHolder; text that is not an integer yields 0.
     */
    final String sizeText;
    final String sourcePath;

    LoadImageTask(PhotoPlayerView outer, String key, boolean useCache, String sizeText, String sourcePath)
    {
        this.outer = outer;
        this.key = key;
        this.useCache = useCache;
        this.sizeText = sizeText;
        this.sourcePath = sourcePath;
    }

    @Override
    public final void run()
    {
        final Thread currentThread = Thread.currentThread();
        currentThread.setName("PhotoPlayer loadImage: " + key);
        // Background priority keeps decoding from competing with the UI and render threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        final BitmapHolder holder;
        if (useCache)
        {
            int sourceWidth = 0;
            try
            {
                sourceWidth = Integer.parseInt(sizeText);
            }

            catch (NumberFormatException e)
            {
            }
            holder = new BitmapHolder(sourcePath, outer.displayWidth, outer.displayHeight, sourceWidth);
            // The new holder is cached before the poolReady check, so it stays in the map even
            // when the task ends with resetNeedReload.
            outer.imageCache.put(key, holder);
        }
        else
        {
            holder = (BitmapHolder) outer.imageCache.get(key);
        }

        if (holder != null && outer.poolReady)
        {
            final Bitmap prevBitmap;

            // A remote-state holder kept from an earlier load is reported as complete without
            // decoding again; prevBitmap stays null, so param[2] becomes "true".
            if (!useCache && holder.loadState == BitmapHolder.STATE_REMOTE)
            {
                prevBitmap = null;
            }
            else
            {
                prevBitmap = holder.bitmap;
                holder.setPath(sourcePath);
                // Paths starting with "http", which also covers "https", go through loadImage;
                // anything else is loaded as a local path.
                if (sourcePath.startsWith("http"))
                {
                    holder.loadImage(outer.hufHost);
                    if (outer.photoPlayerController != null)
                    {
                        outer.photoPlayerController.startDrawPhotoCanvas(false);
                    }
                }
                else
                {
                    holder.load(outer.hufHost, true);
                    if (outer.photoPlayerController != null)
                    {
                        outer.photoPlayerController.startDrawPhotoCanvas(false);

                    }
                }
                // Having no displayable bitmap after loading counts as failure: a first load gets
                // the default drawable, a reload gets the old bitmap back, and the flag tells JS
                // whether the default was installed.
                if (holder.getDisplayBitmap() == null)
                {
                    String hasDefaultImage = "false";
                    if (prevBitmap == null)
                    {
                        Log.e(PhotoPlayerView.TAG, "Could not decode the source image.");
                        try
                        {
                            final Bitmap defaultImage = BitmapFactory.decodeResource(outer.hufHost.getResources(), R.drawable.player_def_photo);
                            holder.setLoadedBitmap(defaultImage);
                            hasDefaultImage = "true";
                        }

                        catch (OutOfMemoryError e)
                        {
                            // Running out of memory while decoding the default image leaves
                            // hasDefaultImage as "false", so JS knows nothing is shown.
                            Log.e(PhotoPlayerView.TAG, "OutOfMemoryError!! Could not create default image bitmap.");
                            e.printStackTrace();
                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // The old bitmap is reinstated rather than recycled, since it is displayed
                        // again.
                        holder.setBitmap(prevBitmap);
                    }
                    final String[] param = new String[] { key, hasDefaultImage };
                    outer.hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadFailure", param);
                    currentThread.setName("PhotoPlayer loadImage: Idle");
                    return;
                }
            }

            // Completion arguments are the key, the EXIF rotation in half-turns, and whether this
            // was a first load with no earlier bitmap.
            final String[] param = new String[3];
            param[0] = key;
            if (!outer.isMediaServer)
            {
                param[1] = "0";
            }
            else
            {
                // EXIF orientation is read only when setOrientationCheck matched the media-server
                // model name; on other devices param[1] is "0".
                final int orientation = holder.readOrientation(outer.hufHost);
                // Values are half-turns, matching drawImage, which rotates by 180 × rotation
                // degrees: ROTATE_90 gives "0.5", which is 90 degrees, and ROTATE_270 gives "1.5".
                switch (orientation)
                {
                case ExifInterface.ORIENTATION_NORMAL:
                    param[1] = "0";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    param[1] = "1";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    param[1] = "0.5";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    param[1] = "1.5";
                    break;
                default:
                	Log.d(PhotoPlayerView.TAG, "Could not get image orientation. return vlaue =" + orientation);
                    param[1] = "0";
                    break;
                }
            }
            param[2] = prevBitmap == null ? "true" : "false";

            // The host is null after PhotoPlayerView.release, which can run while this task is
            // still decoding.
            if (outer.hufHost != null) {
        	    outer.hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", param);
            }

            if (prevBitmap != null)
            {
                // Recycling waits until JS has been told about the new image, and is skipped for a
                // first load.
                prevBitmap.recycle();
            }

            currentThread.setName("PhotoPlayer loadImage: Idle");
        }
        else
        {
            currentThread.setName("PhotoPlayer loadImage: Idle");
            // Either no holder was cached for the key or the pool is not ready, so JS is told the
            // key still needs a reload.
            final String[] param = new String[1];
            param[0] = key;
            outer.hufHost.CallJSFunction("huf.pal.PhotoPlayer.resetNeedReload", param);
        }
    }
}
