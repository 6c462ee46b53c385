/*
 * Keeps one image's current bitmap, a pending replacement and an effect handle, and decodes images
 * to fit a box 1.2 times the requested size. The load methods call decodeBitmap, which reads the
 * image bounds, picks a sample size, decodes with one out-of-memory retry, rotates, and then hands
 * off to resizeBitmap. For an http path, decodeBitmap goes through loadFromStorage, which finds
 * the cached file and calls decodeBitmap again with that file's path. getDisplayBitmap prefers the
 * pending bitmap, and recycleAndSwap makes it current.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.NetworkHelper;
import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.download.DownloadType;

import java.io.File;

class BitmapHolder
{
	public static final String TAG = BitmapHolder.class.getSimpleName();
	
	/**
	 * Enlarges the requested box; for example, 800x600 becomes 960x720 after truncation to int.
	 */
	private final double scale = 1.2;

  static protected int STATE_UNKNOWN = -1;
  static protected int STATE_NONE = 0;
  static protected int STATE_LOCAL = 1;
  static protected int STATE_REMOTE = 2;

  protected Bitmap bitmap = null;
  protected Bitmap nextBitmap = null;
  protected String path = "";
  protected int width = 0;
  protected int height = 0;
  protected int effectHandle = 0;
  
  protected int rotation = 0;
  
  /**
   * Starts as STATE_NONE. It becomes STATE_LOCAL or STATE_REMOTE after a successful load, and
   * STATE_UNKNOWN after setLoadedBitmap. A failed decode leaves it unchanged.
   */
  protected int loadState;

  /**
   * Used only for high-quality draws in resizeBitmap, where filtering, anti-aliasing and dither
   * smooth the scaling.
   */
  private static Paint paint = new Paint();
  
  static { // initialize data members
    paint.setFilterBitmap( true );
    paint.setAntiAlias( true );
    paint.setDither( true );
  }
  
  public BitmapHolder(final String filePath, final int width, int height, int rotation)
  {
    this.path = filePath;
    this.width = (int) (width * scale);
    this.height = (int) (height * scale);
    this.loadState = STATE_NONE;
    
    this.rotation = rotation;
  }
  
  /*
   * Member methods.
   */
  
  public final void setPath(String path)
  {
    this.path = path;
  }

  public final void recycleAndSwap()
  {
    // bitmap must be non-null here. The effect handle is released and reset to 0, so it belongs to
    // the bitmap being discarded.
    PhotoFx.releaseHandle( effectHandle );
    this.bitmap.recycle();
    this.bitmap = this.nextBitmap;
    this.nextBitmap = null;
    
    this.effectHandle = 0;
  }

  public final void setBitmap(final Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }
  
  public final void load(final Context context, final boolean isHighQuality)
  {
    // If the decode returns null, bitmap becomes null while loadState keeps its previous value.
    bitmap = decodeBitmap(context, path, width, height, rotation, isHighQuality);
    
    if (bitmap != null)
    {
      if (isHighQuality) loadState = STATE_REMOTE;
      else loadState = STATE_LOCAL;
    }
  }

  public final void loadImage(final Context context)
  {
    // Always looks up the high-quality (IMAGE) cache entry keyed by path, even when path is local.
    bitmap = loadFromStorage(context, path, width, height, rotation, true);
    
    if (bitmap != null)
    {
      loadState = STATE_REMOTE;
    }
  }
  
  public final Bitmap getDisplayBitmap()
  {
    // With no current bitmap this returns null even if a pending bitmap is set.
    if (this.bitmap == null) return null;
    else if (this.nextBitmap != null) return this.nextBitmap;
    else return this.bitmap;
  }
  
  public final Bitmap getBitmap()
  {
    return this.bitmap;
  }
  
  public final void setNextBitmap(Bitmap bitmap)
  {
    clearNextBitmap();
    this.nextBitmap = bitmap;
  }
  
  public final void setLoadedBitmap( Bitmap bitmap )
  {
    this.bitmap = bitmap;
    // STATE_UNKNOWN marks a bitmap that was supplied from outside rather than decoded here.
    this.loadState = STATE_UNKNOWN;
  }

  /*
   * Private static methods.
   */
  
  private static Bitmap decodeBitmap(final Context context, final String filePath, final int width, final int height, int rotation, final boolean isHighQuality)
  {
    Bitmap retBitmap = null;

    if (filePath == null || filePath.length() == 0) return null;
    
    // Sync interface, just return.
    if (filePath.startsWith("http") == true) {
      // No download happens here. If the cache has no file, the result is null; otherwise decoding
      // re-enters with the cache file's path.
      return loadFromStorage(context, filePath, width, height, rotation, isHighQuality);
    }
    else if (width <= 0 || height <= 0)
    {
      // Load the original image in source size.
      return BitmapUtil.decodeFileOrContentUri(filePath, null);
    }
    
    final String TAG = BitmapHolder.TAG;
    // Determine the down-scaling ratio.
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapUtil.decodeFileOrContentUri(filePath, options);
    // Samples along the side that overflows the target aspect more. For a 4000x3000 source and a
    // 960x720 box: 4000 > 3000*0.75, so round(4000/960)=4. For 3000x4000 the comparison fails, so
    // round(4000/720)=6.
    options.inSampleSize = ( ((float)options.outWidth) > ((float)options.outHeight * (height/(float)width) ) ) ? Math.round((float)options.outWidth/width) : Math.round((float)options.outHeight/height);
    
    // Rounding gives 0 when the source is under half the box, for example round(400/960); 1 means
    // full resolution.
    if (options.inSampleSize == 0) options.inSampleSize = 1;

    if (isHighQuality && PhotoPlayerView.memoryClass > 16)
    {
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    else
    {
      // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888.
      options.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    options.inJustDecodeBounds = false;
    options.inDither = false;
    // Do not need to set purgeable and shareable, for the scaled bitmap would be generated and this decoded bitmap would be recycled.
    
    // Try to get the bitmap.
    boolean hasOOM = false;
    // If createBitmap for the rotation runs out of memory, retBitmap already holds the unrotated
    // decode, so the continue ends the loop and that bitmap goes on unrotated.
    while (retBitmap == null)
    {
      try
      {
        retBitmap = BitmapUtil.decodeFileOrContentUri(filePath, options);
        
        // Only positive multiples of 90 rotate; 0, negatives and values like 45 leave the decode
        // as is.
        if (rotation > 0 && rotation % 90 == 0) //rotate bitmap with different angle
        {
        	Matrix matrix = new Matrix();
        	matrix.postRotate(rotation);
        	Bitmap r =  Bitmap.createBitmap(retBitmap , 0, 0, retBitmap.getWidth(), retBitmap.getHeight(), matrix, true);
        	
        	try 
        	{
        		retBitmap.recycle();
        		retBitmap = r;
        	}
        	catch (OutOfMemoryError oom) 
        	{
        		retBitmap = r; 
        		throw oom;
        	}
        	catch (Exception e)
        	{
        		retBitmap = r;
        		e.printStackTrace();
        		break;
        	}
        }
        break;
      }
      catch (OutOfMemoryError oom)
      {
    	  
        // There is only one retry. A second failure leaves retBitmap null, and the method returns
        // null.
        if (!hasOOM)
        {
          // Reduce the smple size and try decode again.
          hasOOM = true;
          // For example, 4 becomes 5, which shrinks the decoded pixels further.
          ++options.inSampleSize;
          Log.e(TAG, "OutOfMemoryError!! Reduce SampleSize and try one more time.");
          System.gc();
          continue;
        }
        else
        {
          Log.e(TAG, "Still OutOfMemory after reduce SampleSize. Decode canceled!");
          break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        break;
      }
    }
    
    if (retBitmap == null)
    {
      // Rare case, no more actions if the bitmap still can't be loaded.
      return null;
    }
    
    // If the low-quality retry also runs out of memory, resizeBitmap returns null instead of
    // throwing. The decoded bitmap is recycled on every path.
    Bitmap resizedBitmap = null;
    try
    {
      // Resize the bitmap.
      resizedBitmap = resizeBitmap(retBitmap, width, height, isHighQuality);
    }
    catch (OutOfMemoryError oom)
    {
      // Retry in low quality.
      if (isHighQuality)
      {
        System.gc();
        resizedBitmap = resizeBitmap(retBitmap, width, height, false);
      }
    }
    finally
    {
      // Recycle the decoded bitmap.
      retBitmap.recycle();
    }
    
    return resizedBitmap;
  }
  
  private static Bitmap resizeBitmap(final Bitmap bitmap, int width, int height, final boolean isHighQuality)
  {
    // Resize the scaled down bitmap to source size, which could assure the memory usage later.
    Bitmap resizedBitmap = null;
    // Shrinks one side to keep the aspect ratio, and may also enlarge. A 1000x500 image in a
    // 960x720 box gives widthRatio 1.04 and heightRatio 0.69, so height becomes 480 and the result
    // is 960x480.
    if (width > 0 && height > 0)
    {
      final int imageWidth = bitmap.getWidth();
      final int imageHeight = bitmap.getHeight();
      // Keep the aspect ratio inside the requested size.
      final float widthRatio = imageWidth * 1f / width;
      final float heightRatio = imageHeight * 1f / height;
      if (widthRatio > heightRatio) {
        height = (int) (imageHeight / widthRatio);
      } else {
        width = (int) (imageWidth / heightRatio);
      }
      
      if (width > 0 && height > 0) {
        try {
          resizedBitmap = Bitmap.createBitmap(width, height, isHighQuality && PhotoPlayerView.memoryClass > 16 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565 );
          final Canvas canvas = new Canvas();
          // Low quality drops a one-pixel border of the source and draws with no paint, so no
          // filtering.
          final Rect src = isHighQuality ? new Rect( 0, 0, imageWidth, imageHeight ) : new Rect(1, 1, imageWidth-1, imageHeight-1);
          final RectF dst = new RectF( 0, 0, width, height );
          canvas.setBitmap( resizedBitmap );
          canvas.drawBitmap( bitmap, src, dst, isHighQuality ? BitmapHolder.paint : null );
        } catch (OutOfMemoryError oom) {
          Log.e(TAG, "OutOfMemoryError!! Could not get enough memory for bitmap.");
          // Let the caller retry in low quality.
          if (isHighQuality) throw oom;
        } catch (Exception e) {
          // Return whatever has been created so far.
        }
      } else {
        Log.w(TAG, "Cannot resize cause of W/H is zero.");
      }
    } else {
      Log.w(TAG, "Cannot resize cause of W/H is zero.");
    }
    return resizedBitmap;
  }
  
  private static Bitmap loadFromStorage(final Context context, String path, int width, int height, int rotation, boolean isHighQuality)
  {
    // Check file on storage.
    final File file = NetworkHelper.getCacheFile(context, path, isHighQuality ? DownloadType.IMAGE : DownloadType.THUMBNAIL);
    Bitmap retBitmap = null;
    // Returns null when the cache has no file. High quality selects the IMAGE entry, otherwise
    // THUMBNAIL.
    if (file != null && file.exists()) retBitmap = decodeBitmap(context, file.getPath(), width, height, rotation, isHighQuality);
    return retBitmap;
  }
  
  private static void recycleSafely(final Bitmap bitmap)
  {
    if (bitmap != null)
    {
      // Tolerates null and already recycled bitmaps, so clearing twice is harmless.
      if (!bitmap.isRecycled()) bitmap.recycle();
    }
  }
  
  /*
   * Protected methods.
   */
  
  protected final void clearBitmap()
  {
    recycleSafely( this.bitmap );
    this.bitmap = null;
  }
  
  protected final void clearNextBitmap()
  {
    recycleSafely( this.nextBitmap );
    this.nextBitmap = null;
  }
  
  public final int readOrientation(Context context) {
    // Returns the raw EXIF orientation code rather than degrees. A missing file, a missing tag
    // (valueOf on null throws) or a parse failure all yield 1.
    final File file = NetworkHelper.getCacheFile(context, path, DownloadType.IMAGE);
    int orientationIdx = 1;
    if (file != null && file.exists()) {
      try {
        ExifInterface exif = new ExifInterface(file.getPath());
        String orientationCode = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        orientationIdx = Integer.valueOf(orientationCode);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Defaulted to no rotate.
    return orientationIdx;
  }
  
}
