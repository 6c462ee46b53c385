/*
 * Renders cached photos onto a SurfaceView for a page script, and loads, enhances and saves them
 * in the background. Load, thumbnail and save requests each go to their own single-thread
 * executor, whose tasks fill imageCache (key to BitmapHolder) and answer through
 * hufHost.CallJSFunction. A frame is clearCanvas, which locks the surface canvas and paints it
 * black, then drawImage calls, then endRender, which posts it; surfaceReady gates locking and
 * drawing. poolReady decides whether LoadImageTask decodes at all. After release stops the
 * executors and drops the host, no request may be queued.
 */
package com.torletro.huf4android;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JavaScriptBridge;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.mdcore.PhotoFx;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPlayerView implements SurfaceHolder.Callback, JavaScriptBridge
{
    static final String TAG = PhotoPlayerView.class.getSimpleName();

    /**
     * Per-app heap limit in megabytes from ActivityManager; the field is static, so the most
     * recently constructed view sets it for all.
     */
    protected static int memoryClass;

    protected SurfaceHolder surfaceHolder = null;
    
    /**
     * Canvas locked by clearCanvas and posted by endRender; it is null between frames, which makes
     * drawImage a no-op.
     */
    protected Canvas surfaceCanvas = null;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; clearCanvas and drawImage do nothing
     * while it is false.
     */
    protected boolean surfaceReady = false; 

    /**
     * Raw map of key to BitmapHolder shared by the executor tasks and bridge calls; only
     * releaseImage and releaseAllImage lock the view while touching it.
     */
    protected HashMap imageCache = null;

    /**
     * Maps the effect name sent by the page to the native EnhanceType; an unknown name makes
     * enhanceImage return early.
     */
    protected HashMap filterMap = null;

    protected SurfaceView surfaceView = null;  
    
    /**
     * One Paint is reused for every drawImage call, and its alpha and quality flags are reset each
     * time.
     */
    private Paint paint = new Paint();  
    
    PhotoPlayerController photoPlayerController = null;
    
    /**
     * Placeholder drawn when a key has no bitmap; decoded lazily and freed by
     * recycleDefaultBitmap.
     */
    private Bitmap defaultBitmap = null;
    
    int frameCount = 0;
    double scale = 0.0;
    long lastTimestamp = 0;
    
    long timeoutMillis = 1000;

    /**
     * Set by setupThreadPool and cleared by releaseAllImage; LoadImageTask only decodes while it
     * is true.
     */
    boolean poolReady;

    /**
     * True only when setOrientationCheck received the exact media-server model name; it enables
     * EXIF orientation in load results.
     */
    boolean isMediaServer;

    protected HufHost hufHost;

    /**
     * Screen size from the host core, passed to every BitmapHolder the load tasks build.
     */
    final int displayWidth;
    final int displayHeight;

    protected Handler handler;

    private ExecutorService loadExecutor;
    private ExecutorService saveExecutor;
    private ExecutorService thumbExecutor;


    public PhotoPlayerView(HufHost hufHost, SurfaceView surfaceView)
    {
        ActivityManager am = (ActivityManager) hufHost.getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = am.getMemoryClass();
        Log.d(TAG, "Memory Class = " + memoryClass);
        this.surfaceHolder = surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceView = surfaceView;
        this.hufHost = hufHost;
        this.imageCache = new HashMap();

        this.filterMap = new HashMap();
        filterMap.put("Brightness", com.torletro.mdcore.EnhanceType.eBrightness);
        filterMap.put("Contrast", com.torletro.mdcore.EnhanceType.eContrast);
        filterMap.put("White_Balance", com.torletro.mdcore.EnhanceType.eWhiteBalance);
        filterMap.put("Lighting", com.torletro.mdcore.EnhanceType.eFixLighting);
        filterMap.put("FixAll", com.torletro.mdcore.EnhanceType.eFixAll);


        // Display size
        Point size = this.hufHost.getHufPalCore().getDisplaySize();
        this.displayWidth = size.x;
        this.displayHeight = size.y;
        handler = new Handler();

        // One thread per executor keeps loads, saves and thumbnails each in submission order,
        // while the three kinds can still run alongside one another.
        loadExecutor = Executors.newFixedThreadPool(1);
        saveExecutor = Executors.newFixedThreadPool(1);
        thumbExecutor = Executors.newFixedThreadPool(1);
    }

    public void setPhotoPlayerController(PhotoPlayerController controller) {
    	photoPlayerController = controller;
    }

	@Override
	public void release()
	{
		// Detach the surface callback and the host
		if (surfaceHolder != null)
		{
			surfaceHolder.removeCallback(this);
		}
		// LoadImageTask checks hufHost before its completion call because this line clears it.
		hufHost = null;

        // Recycle the default bitmap
        recycleDefaultBitmap();

        //Shutdown the load image executor
        if (loadExecutor != null)
        {
            // shutdownNow interrupts the running task and drops queued ones; the field is then
            // nulled, so a later loadImage would throw.
            loadExecutor.shutdownNow();
            loadExecutor = null;
        }

        //Shutdown the save image executor
        if (saveExecutor != null)
        {
        	saveExecutor.shutdownNow();
        	saveExecutor = null;
        }

        //Shutdown the load thumb executor
        if (thumbExecutor != null)
        {
        	thumbExecutor.shutdownNow();
        	thumbExecutor = null;
        }
	}

    @JavascriptInterface
    public void setupThreadPool()
    {
        poolReady = true;
    }

    @JavascriptInterface
    public void setOrientationCheck(String name)
    {
        Log.d(TAG, "Device model name = " + name);
        // The comparison is exact and case-sensitive; any other name, or null, turns orientation
        // reading off.
        isMediaServer = "TorleTro Media Server".equals(name);
    }

    public void loadImage(String path, String key, String size, boolean clearOldCache)
    {
        // clearOldCache becomes the task's useCache flag: true replaces the cached holder, false
        // reloads the existing one.
        loadExecutor.execute(new LoadImageTask(this, key, clearOldCache, size, path));
    }

    public void loadThumbImage(String path, String key, String size)
    {
    	thumbExecutor.execute(new LoadThumbTask(this, key, size, path));
    }

    @JavascriptInterface
    public void releaseImage(String key)
    {
        final BitmapHolder holder;
        synchronized (this)
        {
            // Removing the entry first means later lookups stop finding the holder before its
            // bitmap is cleared.
            holder = (BitmapHolder) imageCache.remove(key);
        }
        if (holder != null)
        {
            holder.clearBitmap();
        }
    }

    @JavascriptInterface
    public void releaseAllImage()
    {
        synchronized (this)
        {
            // Both the display bitmap and any pending enhancement result are cleared for every
            // holder before the map is emptied.
            for (final Object value : imageCache.values())
            {
                final BitmapHolder holder = (BitmapHolder) value;
                holder.clearBitmap();
                holder.clearNextBitmap();
            }
            imageCache.clear();
        }
        recycleDefaultBitmap();
        // Cleared so that queued LoadImageTasks answer resetNeedReload until setupThreadPool runs
        // again.
        poolReady = false;
    }

    public int getImageWidth(String key)
    {
        final Bitmap bitmap = getCachedBitmap(key);
        // A result of 0 means either no holder for the key or no display bitmap yet.
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getImageHeight(String key)
    {
        final Bitmap bitmap = getCachedBitmap(key);
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public boolean isImageComplete(String key)
    {
        // Returns true for every key without consulting the cache.
        return true;
    }

    private Bitmap getCachedBitmap(String key)
    {
        final BitmapHolder holder = (BitmapHolder) imageCache.get(key);
        return holder == null ? null : holder.getDisplayBitmap();
    }

    @JavascriptInterface
    public void clearCanvas()
    {   
        if (surfaceReady == false)
        {
            return;
        }

        if (surfaceHolder != null)
        {
        	// Passing null locks the whole surface; lockCanvas can return null, in which case the
        	// frame draws nothing.
        	surfaceCanvas = surfaceHolder.lockCanvas(null);
        }

        if (surfaceCanvas != null)
        {
            surfaceCanvas.drawColor(Color.BLACK);
        }
    }	

    @JavascriptInterface
    public void endRender()
    {
    	// Posting only when a canvas is held avoids unlocking a surface that was never locked;
    	// nulling the canvas ends the frame for drawImage.
    	if (surfaceHolder != null && surfaceCanvas != null) {    	
    		surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
    		surfaceCanvas = null;
    	}
    }

    /**
     * Synchronized so the lazy decode and recycleDefaultBitmap cannot interleave across threads.
     */
    private synchronized Bitmap getDefaultBitmap()
    {
        if (defaultBitmap == null)
        {
            defaultBitmap = BitmapFactory.decodeResource(App.getAppResources(), R.drawable.default_photo);
        }
        return defaultBitmap;
    }

    private synchronized void recycleDefaultBitmap()
    {
        if (defaultBitmap != null)
        {
            if (!defaultBitmap.isRecycled())
            {
                defaultBitmap.recycle();
            }
            defaultBitmap = null;
        }
    }
    
    /**
     * Draws one cached image centred on the surface, shifted by the offsets, scaled and rotated;
     * it only has an effect between clearCanvas and endRender, and scale here is the parameter,
     * which hides the field of the same name.
     */
    public void drawImage(String key, float opacity, float scale, float rotation,
                          float offsetX, float offsetY, boolean isRenderProxy, boolean isLoadBitmap)
    {
        if (surfaceCanvas == null || surfaceReady == false)
        {
        	return;
        }

        try
        {
            final BitmapHolder holder = (BitmapHolder) imageCache.get(key);

            final int drawAreaWidth = surfaceCanvas.getWidth();
            final int drawAreaHeight = surfaceCanvas.getHeight();

            Bitmap bmp = null;
            if (holder != null)
            {
                // isLoadBitmap picks the holder's loaded bitmap; otherwise its display bitmap is
                // used.
                if (isLoadBitmap == true) {
                    bmp = holder.getBitmap();
                } else {
                    final Bitmap actualBmp = holder.getDisplayBitmap();
            	    bmp = actualBmp; 
                }
            }

            int width;
            int height;
            if (bmp == null)
            {
                bmp = getDefaultBitmap();
                // A missing image draws the placeholder as a square of the shorter surface side
                // times scale, with smoothing off; for example, 1080×1920 at scale 0.8 gives
                // 864×864.
                width = height = (int) (Math.min(drawAreaWidth,drawAreaHeight) * scale);
                isRenderProxy = true;
            }
            else
            {
                // Example: a 2000×1500 bitmap at scale 0.5 becomes 1000×750, so dst runs from
                // (−500+offsetX, −375+offsetY) to (500+offsetX, 375+offsetY) around the translated
                // centre.
                width = (int) (bmp.getWidth() * scale);
                height = (int) (bmp.getHeight() * scale);

            }

            // Opacity is taken as 0..1; a value of 1.0 gives alpha 255.
            paint.setAlpha((int) (opacity * 255));
            // Proxy frames skip filtering, anti-aliasing and dithering so they draw faster.
            paint.setFilterBitmap(!isRenderProxy);
            paint.setAntiAlias(!isRenderProxy);
            paint.setDither(!isRenderProxy);

            final Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            final RectF dst = new RectF(
                    -width / 2 + offsetX,
                    -height / 2 + offsetY,
                    width / 2 + offsetX,
                    height / 2 + offsetY);

            // save and restore keep this call's translate and rotate from carrying over into the
            // next drawImage on the same canvas.
            surfaceCanvas.save();

            surfaceCanvas.translate(drawAreaWidth / 2, drawAreaHeight / 2);
            // Rotation counts half-turns, so 0.5 rotates 90 degrees clockwise.
            surfaceCanvas.rotate(180 * rotation);

            // A load task on another thread can recycle the bitmap between lookup and draw, so a
            // recycled bitmap is skipped.
            if (!bmp.isRecycled())
            {
            	surfaceCanvas.drawBitmap(bmp, src, dst, paint);
            }
            
            surfaceCanvas.restore();
        }

        catch (Exception e)
        {
        	// Any failure is logged so the rest of the frame can still be drawn.
        	Log.w(TAG, e);
        }
    }

    public void enhanceImage(String key, String effectName)
    {
        final BitmapHolder holder = (BitmapHolder) imageCache.get(key);
        final com.torletro.mdcore.EnhanceType effect = (com.torletro.mdcore.EnhanceType) filterMap.get(effectName);
        if (effect == null || holder == null || holder.getDisplayBitmap() == null)
            return;

        try
        {
            // Only holders in STATE_REMOTE are enhanced; others are ignored without a message.
            if (holder.loadState == BitmapHolder.STATE_REMOTE)
            {
                System.gc();
                // An effectHandle of 0 means there is no native handle yet; one is made once from
                // the display bitmap and reused for later effects until clearModifiedImg releases
                // it.
                if (holder.effectHandle == 0)
                {
                	holder.effectHandle = PhotoFx.createHandle(holder.getDisplayBitmap());
                }

                Bitmap newB = PhotoFx.applyEffect(holder.effectHandle, effect);
                // The result becomes the holder's next bitmap, which SaveImageTask's NEW_JPEG mode
                // writes out.
                holder.setNextBitmap(newB);
            }
        }

        catch (OutOfMemoryError e)
        {
        	Log.e(TAG, "OutOfMemoryError!! Could not apply the enhancement result.");
        }
    }

    public void saveImage(String key, String saveMode)
    {
        saveExecutor.execute(new SaveImageTask(this, key, saveMode));
    }

    public void clearModifiedImg(String key)
    {
        final BitmapHolder holder = (BitmapHolder) imageCache.get(key);
        // There is no null check, so the key must still be cached; the native handle is released,
        // marked absent with 0, and the pending result is dropped.
        PhotoFx.releaseHandle(holder.effectHandle);
        holder.effectHandle = 0;
        holder.clearNextBitmap();
    }

    //SurfaceHolder Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d(TAG, "Surface Changed. width = " + width + ",height = " + height);
        final String[] param = new String[] { String.valueOf(width), String.valueOf(height) };
        // Forwards the new surface size to the page as strings.
        hufHost.CallJSFunction("huf.pal.PhotoPlayer.onSurfaceChanged", param);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(TAG, "Surface Created");
        this.surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(TAG, "Surface Destroyed");
        this.surfaceReady = false;
    }


    public boolean onImgLoadComplete(String key)
    {
    	// Sends only the key, unlike LoadImageTask's three-argument call to the same function; the
    	// method always returns false.
    	final String[] param = new String[] { key };
        hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", param);
        return false;
    }
}
