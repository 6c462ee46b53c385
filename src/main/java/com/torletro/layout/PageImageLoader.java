/*
 * Loads one picture into an ImageView inside a page's root view. loadImage picks a source by the
 * URI's prefix, each result is shrunk through BitmapUtil using the bounds and sample size set
 * beforehand, and the bitmap is then posted to the UI thread. Loading, showing and recycling are
 * synchronized on the loader, and once recycle runs, any update still queued is dropped.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.NetworkHelper;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DMR image loader
 */
class PageImageLoader {
    private static final String tag = PageImageLoader.class.getSimpleName();
    
    private Activity activity = null;
    private VideoPlayerDmrController pageView = null;
    
    private ViewGroup container = null;
    ImageView imageView = null;
    private Rect bounds = null;
    /**
     * Stays -1 until setSampleSize is called; the value is passed unchanged to BitmapUtil.
     */
    private int sampleSize = -1;
    boolean recycled = false;
    
    /**
     * The container and image views are looked up once here, so the page's root view must already
     * be inflated.
     */
    public PageImageLoader(Activity activity, VideoPlayerDmrController pageView, int containerId, int imageId) {
        this.activity = activity;
        this.pageView = pageView;
        container = (ViewGroup) this.pageView.getRootView().findViewById(containerId);
        imageView = (ImageView) this.pageView.getRootView().findViewById(imageId);
    }
    
    public final ViewGroup getContainer() {
        return container;
    }
    
    /**
     * Expects at least four values in Rect order left, top, right, bottom; for example, {0, 0,
     * 320, 240} gives a 320 by 240 box.
     */
    public final void setBounds(int[] bounds) {
        this.bounds = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }
    
    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }
    
    public final synchronized void loadResource(int resId) {
    	
    	Bitmap newBitmap = sampleBitmap(BitmapFactory.decodeResource(activity.getResources(), resId));
    	
    	showBitmap(newBitmap);
    }
    
    /**
     * Triggers an image load task.
     * 
     * @param uri uri of the wanted cover image
     */
    protected final synchronized void loadImage(String uri) {
        // Returns quietly when there is no activity; a null uri would throw at the first prefix
        // test.
        if (activity == null)
            return;
        
        Bitmap bitmap = null;
        // load image from a content provider
        if (uri.startsWith("content")) {
            Uri artUri = Uri.parse(uri);
            try {
                // The stream is closed after decoding.
                InputStream is = activity.getContentResolver().openInputStream(artUri);
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    if (is != null)
                        is.close();
                }
            } catch (IOException e) {
                // A failed open or decode is printed and leaves bitmap null, which still goes
                // through sampling and display.
                e.printStackTrace();
            }
        }
        // download image through the cache
        else if (uri.startsWith("http")) {
            // This call blocks the loading thread until the cache manager answers.
            File file = NetworkHelper.getCacheFile(activity, uri, DownloadType.THUMBNAIL);
            if (file != null && file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        // load image from assets of the package
        else if (uri.startsWith("images")) {
            try {
                InputStream bis = activity.getAssets().open(uri);
                bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // create a thumbnail from a local file
        else {
            // The thumbnail size limit comes from an integer resource.
            bitmap = BitmapUtil.createFileThumbnail(uri, activity.getResources().getInteger(com.torletro.rpijcvir.powerdvd.PDA111031_02.R.integer.thumbnail_maximum_size));
        }
        
        Bitmap newBitmap = sampleBitmap(bitmap);
    	
    	showBitmap(newBitmap);
    }
    
    private synchronized void showBitmap(final Bitmap bitmap) {

        Log.i(tag, "setNewBitmap");
        // View updates must run on the UI thread; the recycled flag is read when the runnable
        // runs, so a later recycle suppresses pending updates.
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (imageView != null && recycled == false) {
					imageView.setImageBitmap(bitmap);
				}
			}
        });
    }
    
    public final synchronized void recycle() {
    	Log.i(tag, "recycle");
    	recycled = true;
    	// Only the view's drawing cache bitmap is recycled, not the bitmap set by showBitmap.
    	if (imageView != null && imageView.getDrawingCache() != null) {
    	    imageView.getDrawingCache().recycle();
    	}
    }
    
    private synchronized Bitmap sampleBitmap(Bitmap bitmap) {
    	Log.i(tag, "BitmapSampleSize " + activity.getResources().getInteger(R.integer.BitmapSampleSize) );
        // Both the loader's sampleSize and the BitmapSampleSize integer resource are handed to
        // BitmapUtil, which decides how they combine.
        return BitmapUtil.createThumbBitmap(activity, bitmap, bounds, sampleSize, false, activity.getResources().getInteger(R.integer.BitmapSampleSize));
    }
}
