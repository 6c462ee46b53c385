/*
 * Saves the edited image for a cached key on the save executor. It writes first to the source path
 * plus ".tmp", then corrects that temp file's EXIF orientation, then renames it to the chosen
 * output path. NEW_JPEG compresses the holder's next bitmap, while other modes have PhotoFx write
 * from the effect handle. REPLACE renames over the source path; NEW_JPEG and any other mode pick
 * the first numbered name not already on disk. JS receives onImgSaveComplete with the path and
 * rotation only after the rename succeeds.
 */
package com.torletro.huf4android;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.torletro.mdcore.PhotoFx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class SaveImageTask implements Runnable
{
    final PhotoPlayerView outer;
    final String key;
    final String saveMode;

    SaveImageTask(PhotoPlayerView outer, String key, String saveMode)
    {
        this.outer = outer;
        this.key = key;
        this.saveMode = saveMode;
    }

    @Override
    public final void run()
    {
        final Thread currentThread = Thread.currentThread();
        currentThread.setName("PhotoPlayer saveImage: " + key);
        final BitmapHolder holder = (BitmapHolder) outer.imageCache.get(key);

        String outputPath = holder.path;
        final String tempPath = holder.path + ".tmp";
        final String angle = "" + holder.rotation;

        if ("NEW_JPEG".equals(saveMode)) {
            try {
                final FileOutputStream fos = new FileOutputStream(tempPath);
                // Quality is 100; a false return or any exception deletes the temp file and ends
                // the task without a callback.
                final boolean written = holder.nextBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                if (!written) {
                    throw new IOException("JPEG not written: " + tempPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                new File(tempPath).delete();
                currentThread.setName("PhotoPlayer saveImage: Idle");
                return;
            }

            // The extension is swapped for ".jpg", so the source path must contain a dot:
            // "/p/a.png" becomes "/p/a.jpg", then "/p/a(1).jpg" and "/p/a(2).jpg" until a free
            // name is found.
            final String jpegPath = outputPath.substring(0, outputPath.lastIndexOf("."))+".jpg";
            int idx = jpegPath.lastIndexOf(".");
            int num = 1;
            outputPath = jpegPath;
            while (new File(outputPath).exists()) {
                outputPath = new StringBuffer(jpegPath).insert(idx, "("+num+")").toString();
                num ++;
            }
            outer.clearModifiedImg(key);
        } else {
            PhotoFx.saveImage(holder.effectHandle, holder.path, tempPath);
            if ("REPLACE".equals(saveMode))
            {
                // REPLACE keeps outputPath as the source path, so the rename later overwrites the
                // original.
                holder.recycleAndSwap();
            }
            else
            {
                final int idx = holder.path.lastIndexOf(".");
                int num = 1;
                // Numbers are inserted before the last dot, so "/p/a.jpg" tries "/p/a(1).jpg"
                // first; the unnumbered source name is never chosen here.
                while (new File(outputPath = new StringBuffer(holder.path).insert(idx, "(" + num + ")").toString()).exists())
                {
                    num++;
                }
                outer.clearModifiedImg(key);
            }
        }
        try
        {
            final ExifInterface exif = new ExifInterface(tempPath);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only a non-normal tag is rewritten to match holder.rotation: 90, 180 and 270 map to
            // the EXIF rotate tags, and any other value resets it to normal.
            if (ExifInterface.ORIENTATION_NORMAL != orientation)
            {
                String tagOrientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);

                switch (holder.rotation)
                {
                case 90:
                    tagOrientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                    break;
                case 180:
                    tagOrientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                    break;
                case 270:
                    tagOrientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                    break;
                default:
                    break;
                }
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, tagOrientation);
                exif.saveAttributes();
            }
        }

        catch (Exception e)
        {
            // EXIF errors are only printed; the rename still goes ahead.
            e.printStackTrace();
        }

        // JS is told outputPath only when the rename succeeds.
        if (!new File(tempPath).renameTo(new File(outputPath)))
        {
            currentThread.setName("PhotoPlayer saveImage: Idle");
            return;
        }

        final String[] param = new String[2];
        param[0] = outputPath;
        param[1] = angle;
        outer.hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgSaveComplete", param);
        currentThread.setName("PhotoPlayer saveImage: Idle");
    }
}
