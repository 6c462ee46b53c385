/*
 * Bitmap helpers for an Android app: they decode images from file paths or content URIs with
 * downsampling, crop and scale thumbnails, frame an image under a drawable overlay with an
 * optional faded mirror reflection, compose a cached 2x2 playlist cover, and rotate an image file
 * in place. Every member is static, and no state is shared beyond the log tag. createThumbBitmap
 * passes its composed bitmap through createReflectBitmap. createPlaylistCoverPath draws up to four
 * tiles from loadSubItemThumbnail into a cache file and returns that file's path.
 * createThumbBitmap recycles the bitmap it is given, so callers must not use it afterwards.
 */
package com.torletro.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.torletro.cache.CloudCacheManager;
import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    // Note: the inputted bitmap is recycled
    public static Bitmap createThumbBitmap(Activity context, Bitmap inputBmp, Rect clipArea, int resId, boolean bReflect, int inputSampleSize) {

        // Returns null without touching anything when there is no input; on every other path
        // inputBmp is recycled before returning, so the caller must not draw it afterwards.
        if (inputBmp == null)
            return null;

        Log.i(TAG, "createThumbBitmap");
        Bitmap result = null;

        // A resId of -1 means no overlay frame: the input is copied at its own size, with
        // reflection if requested.
        if (resId == -1)
            result = createReflectBitmap(inputBmp, bReflect);
        else {

            // Init W/H Vars
            int w = inputBmp.getWidth();
            int h = inputBmp.getHeight();
            // Input aspect ratio, compared below with the clip window's ratio to decide which pair
            // of edges to crop.
            float wFitH = (float) w / h;

            // Create Overlay Bitmap Objects
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The overlay is decoded at the caller's sample size, so clipArea is treated as
            // full-resolution overlay coordinates and divided by the same factor below.
            // inScaled=false keeps the drawable from being rescaled for screen density.
            options.inSampleSize = inputSampleSize;
            options.inScaled = false;

            Bitmap overlayBmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
            // The work bitmap has the overlay's decoded size; the input is placed in a window
            // inside it and the overlay is then painted over the whole.
            Bitmap clipBmp = Bitmap.createBitmap(overlayBmp.getWidth(), overlayBmp.getHeight(), Bitmap.Config.ARGB_8888);

            // Clip Inputted Bitmap into Clip Bitmap
            int dpiBeforeAccess_Row2 = overlayBmp.getDensity();
            Rect clipSource = new Rect();
            clipSource.top = clipArea.top / options.inSampleSize;
            clipSource.bottom = clipArea.bottom / options.inSampleSize;
            clipSource.right = clipArea.right / options.inSampleSize;
            clipSource.left = clipArea.left / options.inSampleSize;
            // Negative left or top clamp to the edge. A negative right or bottom in the original
            // clipArea stretches the window to the work bitmap's right or bottom edge.
            if (clipSource.top < 0) clipSource.top = 0;
            if (clipSource.left < 0) clipSource.left = 0;
            if (clipArea.right < 0) clipSource.right = clipBmp.getWidth();
            if (clipArea.bottom < 0) clipSource.bottom = clipBmp.getHeight();
            Rect sourceRect = new Rect(0, 0, w, h);
            Rect destRect = new Rect(clipSource);
            float wFit = (float) clipSource.width() / clipSource.height();
            // Centre-crop the input to the window's aspect ratio by trimming deltaH/2 or deltaW/2
            // from each side; equal ratios keep the whole input.
            if (wFitH < wFit) { // Too high, cutoff top&bottom
                int deltaH = Math.abs((int) ((float) (clipSource.height() * w) / clipSource.width()) - h);
                sourceRect.set(0, deltaH / 2, w, h - deltaH / 2);
            } else if (wFitH > wFit) { // Too wide, cutoff left&right
                // Example: a 400x300 input (ratio 1.33) into a 200x200 window (ratio 1.0) is too
                // wide, so deltaW = |200*300/200 - 400| = 100 and sourceRect spans x 50..350, a
                // 300x300 middle square.
                int deltaW = Math.abs((int) ((float) (clipSource.width() * h) / clipSource.height()) - w);
                sourceRect.set(deltaW / 2, 0, w - deltaW / 2, h);
            }

            Paint bmpPaint = new Paint();
            bmpPaint.setAntiAlias(true);
            bmpPaint.setFilterBitmap(true);
            // setFlags replaces the flags set by the two calls above with dither, filtering and
            // anti-aliasing together, so the scaled input is smoothed.
            bmpPaint.setFlags(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            Paint black = new Paint();
            black.setColor(Color.BLACK);

            // Create Result Bitmap Objects
            Canvas canvas = new Canvas(clipBmp);
            int dpiBeforeAccess = canvas.getDensity();
            canvas.setDensity(dpiBeforeAccess_Row2);
            // Fill the window black first so any transparent pixels of the input show black under
            // the overlay.
            canvas.drawRect(clipSource, black);
            canvas.drawBitmap(inputBmp, sourceRect, destRect, bmpPaint);
            // The overlay goes last, so its opaque parts frame the input and cover anything
            // outside the window.
            canvas.drawBitmap(overlayBmp, 0, 0, null);
            canvas.setDensity(dpiBeforeAccess);

            // Memory Recycle
            overlayBmp.recycle();
            // createReflectBitmap draws into a new bitmap, so the work bitmap and the overlay can
            // be recycled here.
            result = createReflectBitmap(clipBmp, bReflect);
            clipBmp.recycle();
        }

        // Memory Recycle
        inputBmp.recycle();
        return result;
    }

    private static Bitmap createReflectBitmap(Bitmap inputBmp, boolean bReflect) {

        if (inputBmp == null)
            return null;

        Log.i(TAG, "createReflectBitmap");
        Bitmap result = null;

        int w = inputBmp.getWidth();
        int h = inputBmp.getHeight();
        // The reflection strip is the bottom half of the image, truncated: a 301-pixel-high input
        // gives 150 rows.
        int reflectH = (int) (h * 0.5f); // 0.5f is the reflection percentage

        // Create Result Bitmap Objects
        if (bReflect)
            result = Bitmap.createBitmap(w, h + reflectH, Bitmap.Config.ARGB_8888);
        else
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A vertical flip of the bottom strip forms the mirror image; it is built even when
        // bReflect is false, and is then recycled unused.
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        Bitmap reflectBmp = Bitmap.createBitmap(inputBmp, 0, h - reflectH, w, reflectH, matrix, false); // Reflected Image

        // Draw Original & Reflected Image
        Canvas canvas = new Canvas(result);

        // Draw Original Image
        canvas.drawBitmap(inputBmp, 0, 0, null);

        // Draw Reflected Image
        if (bReflect) {
            // The mirror sits directly below the original, so its top row is the original's bottom
            // row.
            canvas.drawBitmap(reflectBmp, 0, h + 0, null);
        }

        Paint bmpPaint = new Paint();
        // DST_IN keeps the pixels already under the rectangle and scales their alpha by the
        // gradient, fading the mirror from alpha 0x70 at the join to fully transparent at the
        // bottom. Without reflection the rectangle spans h to h and draws nothing.
        bmpPaint.setShader(new LinearGradient(0, inputBmp.getHeight(), 0, result.getHeight() + 0,
                0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        bmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, h, w, result.getHeight() + 0, bmpPaint);

        // Memory Recycle
        reflectBmp.recycle();

        // The input is left for the caller to recycle.
        return result;
    }

    /**
     * Picks a decode sample size from the bounds in options: when either side exceeds the view,
     * the shorter side is divided by the matching view side. Example: 4000x3000 into 1000x1000
     * gives round(3000/1000) = 3. The result can be 0 (4000x1200 into a 1000x3000 view gives
     * round(0.4)) or not a power of two; BitmapFactory treats values up to 1 as 1 and rounds
     * others down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int viewWidth, int viewHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > viewHeight || width > viewWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)viewHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)viewWidth);
            }
        }

        return inSampleSize;
    }

	public static Bitmap decodeSampledBitmapFromUri(String uriPath, int viewWidth, int viewHeight, int inSampleSize) {
	    InputStream is = null;
        BufferedInputStream bis = null;
        BufferedOutputStream os = null;
	    Bitmap bitmap= null;
	    try {
            Log.d(TAG, "decodeSampledBitmapFromUri: uri = " + uriPath.toString());

	        if (uriPath.indexOf("content://") < 0) {
                is = new FileInputStream(new File(uriPath));
                bis = new BufferedInputStream(is, 1048576);
	        } else {
                bis = new BufferedInputStream(App.getContext().getContentResolver().openInputStream(Uri.parse(uriPath)), 1048576);
	        }

            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            os = new BufferedOutputStream(byteOutStream, 1048576);
            byte [] buf = new byte[1024];
            int read = 0;
            // Copies the whole stream into memory so it can be decoded twice: once for bounds,
            // once for pixels. The loop ends when read() reports the end of the stream.
            while ((read = bis.read(buf)) != -1) {
                os.write(buf, 0, read);
            }
            os.flush();
            byte[] data = byteOutStream.toByteArray();

	     // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
	        // are allocated.
	        BitmapFactory.decodeByteArray(data, 0, data.length, options);

	        if (inSampleSize < 0) {
	            // Determine real inSampleSize
	            inSampleSize = calculateInSampleSize(options, viewWidth, viewHeight);
	        }
	        options.inSampleSize = inSampleSize;
	        options.inJustDecodeBounds = false;

	        // Decode bitmap with inSampleSize set
	        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	    } catch (IOException e) {
	        // An IOException, such as a missing file, is logged and the method returns null.
	        Log.e(TAG, "Could not load Bitmap from: " + uriPath.toString() + ", " + e.getMessage());
	    } finally {
            // Each stream is closed on its own; the file stream is closed both directly and
            // through its buffered wrapper, and a failure while closing is only logged.
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Throwable th) {
                Log.e(TAG, "decodeSampledBitmapFromUri: Error: " + th.getLocalizedMessage());
            }
	    }
	    return bitmap;
	}

    /**
     * Centre-crops the longer side to a square and scales it to size x size with bitmap filtering,
     * leaving bmp intact. Returns null for a null or recycled bitmap.
     */
    public static Bitmap createSquareBitmap(Bitmap bmp, int size) {
        if (bmp == null || bmp.isRecycled()){
            return null;
        }

        Bitmap newBitmap = null;

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Example: a 400x300 bitmap gives src x 50..350, y 0..300.
        Rect src = w >= h ? new Rect((w - h) / 2, 0, (w + h) / 2, h)
                          : new Rect(0, (h - w) / 2, w, (h + w) / 2);
        RectF dst = new RectF(0, 0, size, size);
        newBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bmp, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return newBitmap;
    }

    /**
     * Builds a thumbnail whose longer side is at most dimention, keeping the aspect ratio.
     */
    public static Bitmap createFileThumbnail(String filePath, int dimention) {
        ////////////////// Options for Sampling
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Ask for dimensions only
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Get sizes
        int width = options.outWidth;
        int height = options.outHeight;
        int longerSide = Math.max(width, height);
        // Calculate Sampling Size
        int sampleSize = 1;
        if (longerSide > dimention) { // closest to the actual size
            // Example: a 4000x3000 file with dimention 1000 gives sampleSize floor(4.0) = 4 and a
            // 1000x750 target. Flooring keeps the decoded image at least as large as the target,
            // and BitmapFactory's rounding to a power of two only lowers the factor further.
            sampleSize = (int) Math.floor((double) longerSide / dimention);
            // Scale so that the longer side fits the dimension
            float floatDimen = (float) dimention / longerSide;
            width = Math.round(floatDimen * width);
            height = Math.round(floatDimen * height);
        }
        // Create sampling options
        Log.v(TAG, "W/H/S : " + options.outWidth + "/" + options.outHeight + "/" + sampleSize + ", " + width + "/" + height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        ////////////// Decoding & Sampling
        Bitmap result = null;
        try {
            // extractThumbnail scales and centre-crops the decoded bitmap to width x height and
            // recycles the decoded input. Any exception here yields null.
            result = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath, options), width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the path of a JPEG cover tiled from one to four images in originPathList. The cache
     * file is keyed by all paths joined together, and an existing file is returned before anything
     * is decoded or the count is checked. Returns "" when the list size is outside 1..4 or a tile
     * cannot be loaded or written.
     */
    public static String createPlaylistCoverPath(ArrayList originPathList, Context context) {

        String outputPath = "";
        for (int i = 0; i < originPathList.size(); i++) {
            outputPath += (String) originPathList.get(i);
        }

        File file = CloudCacheManager.getPlaylistCacheThumbnailFile(context, outputPath);
        if (file.exists())
        {
            return file.getPath();
        }

        // Each tile is a width x width square; the cover is a 2x2 grid of them drawn over the
        // scaled playlist_cover drawable.
        int width = App.getInteger(R.integer.subItem_width_of_playlist);
        int height = width;

        Bitmap result = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.playlist_cover), width * 2, height * 2, true);
        Canvas canvas = new Canvas(result);
        Bitmap tempBitmap = null;
        try {
            // Tile placement by count: one image goes top-left; two go top-left and bottom-right;
            // three fill top-left, top-right and bottom-left; four fill the grid. Empty cells keep
            // the background.
            switch (originPathList.size()) {
                case 1:
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(0));
                    canvas.drawBitmap(tempBitmap, 0, 0, null);
                    canvas.save();
                    canvas.restore();
                    break;
                case 2:
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(0));
                    canvas.drawBitmap(tempBitmap, 0, 0, null);
                    canvas.save();
                    canvas.restore();
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(1));
                    canvas.drawBitmap(tempBitmap, width, height, null);
                    canvas.save();
                    canvas.restore();
                    break;
                case 3:
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(0));
                    canvas.drawBitmap(tempBitmap, 0, 0, null);
                    canvas.save();
                    canvas.restore();
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(1));
                    canvas.drawBitmap(tempBitmap, width, 0, null);
                    canvas.save();
                    canvas.restore();
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(2));
                    canvas.drawBitmap(tempBitmap, 0, height, null);
                    canvas.save();
                    canvas.restore();
                    break;
                case 4:
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(0));
                    canvas.drawBitmap(tempBitmap, 0, 0, null);
                    canvas.save();
                    canvas.restore();
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(1));
                    canvas.drawBitmap(tempBitmap, width, 0, null);
                    canvas.save();
                    canvas.restore();
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(2));
                    canvas.drawBitmap(tempBitmap, 0, height, null);
                    canvas.save();
                    canvas.restore();
                    tempBitmap = loadSubItemThumbnail(context, (String) originPathList.get(3));
                    canvas.drawBitmap(tempBitmap, width, height, null);
                    canvas.save();
                    canvas.restore();
                    break;
                default:
                    // Other counts return "" before any file is written, so nothing is cached for
                    // them.
                    return "";
            }
            // Overwrites the cache file as JPEG at quality 85; later calls with the same list
            // return this file directly.
            FileOutputStream out = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            return file.getPath();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundExceptionError " + e.toString());
        } catch (IOException e) {
            // loadSubItemThumbnail reports an undecodable tile as an IOException, which ends here,
            // and the method returns "".
            Log.e(TAG, "IOExceptionError " + e.toString());
        }

        return "";
    }

    private static Bitmap loadSubItemThumbnail(Context context, String inputSubItem) throws IOException {

        InputStream inputStream = null;
        if (inputSubItem.indexOf("content://") < 0) {
            inputStream = new BufferedInputStream(new FileInputStream(new File(inputSubItem)));
        } else {
            inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(inputSubItem)));
        }
        Bitmap tempBitmap = BitmapFactory.decodeStream(inputStream);
        tempBitmap = ThumbnailUtils.extractThumbnail(tempBitmap,
                App.getInteger(R.integer.subItem_width_of_playlist), App.getInteger(R.integer.subItem_width_of_playlist),
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        inputStream.close();
        if (tempBitmap == null) {
            throw new IOException("Cannot decode sub item: " + inputSubItem);
        }


        return tempBitmap;
    }

    /**
     * Rotates an image file by rotatedAngle degrees and rewrites it in place as JPEG at quality
     * 85, whatever its original format. Does nothing for a zero angle, a null file or an
     * undecodable file.
     */
    public static void rotateImageFile(final File inputFile, final int rotatedAngle)
    {
    	if(rotatedAngle != 0 && inputFile != null)
    	{
    		Bitmap inputBitmap = BitmapFactory.decodeFile(inputFile.getPath());
    		if(inputBitmap != null)
    		{
    			Matrix m = new Matrix();
            	m.postRotate(rotatedAngle);
            	// createBitmap with the rotation matrix sizes the output to the rotated bounds, so
            	// at 90 degrees a 400x300 image becomes 300x400. The source is recycled right
            	// after, since only the rotated copy is written.
            	Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), m, true);
            	inputBitmap.recycle();
            	
            	// write rotated image to inputFile
            	try {
					FileOutputStream fio = new FileOutputStream(inputFile);
					outputBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fio);
					fio.close();
					outputBitmap.recycle();
				} catch (FileNotFoundException e) { // write file error
					Log.w(TAG, "Cannot compress Bitmap to JPEG file");
				} catch (IOException e) // close fio fail
				{
					Log.w(TAG, "Cannot close output stream");
				}
            }
    	}
    }

    /**
     * Decodes a content URI through the content resolver and anything else through decodeFile,
     * passing the caller's options through. A bounds-only options object therefore yields null
     * while filling outWidth and outHeight. Content is detected by the parsed scheme rather than
     * by a substring test. Returns null when the URI cannot be opened.
     */
    public static Bitmap decodeFileOrContentUri(String filePathOrContentUri, BitmapFactory.Options options) {
        Uri fileUri = Uri.parse(filePathOrContentUri);
        InputStream is = null;
        Bitmap d = null;
        if (fileUri.getScheme() != null && fileUri.getScheme().compareTo("content") == 0) {
            try {
                is = App.getContext().getContentResolver().openInputStream(fileUri);
                d = BitmapFactory.decodeStream(is, null, options);
            } catch (FileNotFoundException fileNotFoundE) {
                // sdcard file was not found
                Log.e(TAG, "decodeFileOrContentUri() File Not Found: " + fileUri);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioE) { }
                }
            }
        } else {
            d = BitmapFactory.decodeFile(filePathOrContentUri, options);
        }
        return d;
    }



}
