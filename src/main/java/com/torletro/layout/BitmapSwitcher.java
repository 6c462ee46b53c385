/*
 * Shows decoded bitmaps in a container holding two image views, cross-fading from the view on
 * screen to the other one on each new image. showResource and showPath decode a bitmap and pass it
 * through applyEffect, using the clip rectangle and effect level set beforehand. They then hand it
 * to setNewBitmap, which swaps the views on the UI thread. The previous bitmap is recycled only
 * after the fade-out ends, and recycle drops the activity, views and held bitmap.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

class BitmapSwitcher
{
	final static String TAG = BitmapSwitcher.class.getSimpleName();
	
	private Activity    activity   = null;
	private HomeLayout  controller = null;
	/**
	 * Caller-supplied slot number, only stored here and returned by getViewIndex.
	 */
	private int         viewIndex  = -1;
	private ViewGroup   container  = null;
	// two image views shown in turn, cross-faded on every new bitmap
	ImageView[]         images     = new ImageView[2];
	/**
	 * Bitmap committed by the last finished fade; it is recycled when the next fade ends or in
	 * recycle().
	 */
	Bitmap              currentBitmap = null;
	
	private Rect        clipRect 	= null;
	private int         effectLevel = -1;
	/**
	 * -1 until the first bitmap arrives, then alternates between 0 and 1 to pick the view that
	 * fades in, while previousIndex keeps the one fading out.
	 */
	int                 currentIndex    = -1;
	int                 previousIndex   = -1;
	
	final int getViewIndex()
	{
		return viewIndex;
	}
	
	final void detachView()
	{
		// Removing the container from its current parent lets attachTo add it elsewhere, since
		// Android rejects adding a view that already has a parent.
		if(container.getParent()!=null)
			((ViewGroup)container.getParent()).removeView(container);
	}
	
	final void attachTo(ViewGroup holder)
	{
		if(holder!=null)
		{
			detachView();
			holder.addView(container);
		}
	}
	
	final void setClipRect(int[] array)
	{
		// Needs at least four values, read in the order left, top, right, bottom.
		this.clipRect = new android.graphics.Rect(array[0], array[1], array[2], array[3]);
	}
	
	final void setEffectLevel(int level)
	{
		this.effectLevel = level;
	}
	
	final synchronized void showResource(int resId)
	{
		setNewBitmap(
				applyEffect(
				BitmapFactory.decodeResource(this.activity.getResources(), resId))
				);
	}

	final synchronized void showPath(String path)
	{
		if(this.activity!=null)
			setNewBitmap(
					applyEffect(
					com.torletro.ads.BitmapUtil.createFileThumbnail(
							path, this.activity.getResources().getInteger(R.integer.thumbnail_maximum_size))
					)
			);
	}
	
	private synchronized void setNewBitmap(final Bitmap bitmap)
	{
		if(bitmap!=null)
		{
                // Decoding may run on the caller's thread, but views must change on the UI thread;
                // the lock covers only the posting, not the body that runs later.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	Log.i(TAG, "setNewBitmap");
                        if(currentIndex!=-1) previousIndex = currentIndex;
                        // On the first call -1 becomes 0 and previousIndex stays -1; on the
                        // second, previousIndex is 0 and currentIndex is 1; after that the two
                        // swap each time.
                        currentIndex  = (currentIndex + 1) % 2;
                        
                        if(images[currentIndex]!=null && currentIndex!=-1)
	                        {
	                        	images[currentIndex].setImageBitmap(bitmap);
	                        	// On the first call there is no previous view, so crossFade does
	                        	// nothing and this callback does not run.
	                        	crossFade(
	                    			(previousIndex!=-1?images[previousIndex]:null), 
	                    			images[currentIndex], 
	                    			new Runnable()
	                    				{
	                    					// Captured when the callback is built, so a later swap
	                    					// that changes previousIndex does not change which
	                    					// view is emptied.
	                    					ImageView view = (previousIndex!=-1?images[previousIndex]:null);
	                    					public void run()
	                    					{
	                    						if(view!=null)
	                    						{
	                    							// The outgoing view is emptied before the previously
	                    							// committed bitmap is recycled, and then the new
	                    							// bitmap becomes currentBitmap.
	                    							view.setImageBitmap(null);
	                    							if(currentBitmap!=null)
	                    								currentBitmap.recycle();

	                    							currentBitmap = bitmap;
	                    						}
	                    					}
	                    				});
	                        }
                    }
                });
		}
	}
	
	
	final synchronized void recycle()
	{
		Log.v(TAG, "recycle");
		this.activity = null;
		this.controller = null;
		this.container = null;
		this.images[0] = this.images[1] = null;
		
		if(currentBitmap != null)
		{
			currentBitmap.recycle();
			currentBitmap = null;
		}
	}
	
	
	
	BitmapSwitcher(
		Activity activity,
		HomeLayout controller,
		int viewIndex,
		int containerId,
		int scanId,
		int staticId
		)
	{
		this.activity = activity;
		this.controller = controller;
		this.viewIndex = viewIndex;
		// All three views are looked up under the controller's root view, so the ids must belong
		// to that layout; a missing id yields null.
		this.container = (ViewGroup)(this.controller.getRootView().findViewById(containerId));
		this.images[0] = (ImageView)(this.controller.getRootView().findViewById(scanId));
		this.images[1] = (ImageView)(this.controller.getRootView().findViewById(staticId));
	}

	
	final synchronized void crossFade(
			final View    viewOut,
			final View    viewIn,
			final Runnable callback)
	{
		// Nothing is animated and the callback never runs unless both views are given.
		if(viewOut!=null && viewIn!=null)
		{
			Log.i(TAG, "transitionView");
			
			viewOut.setVisibility(View.VISIBLE);
			viewIn.setVisibility(View.VISIBLE);
			
			final Animation out = new AlphaAnimation(1.0f, 0.0f);
			out.setDuration(1000);
	
			final Animation in = new AlphaAnimation(0.0f, 1.0f);
			in.setDuration(1000);
			
			out.setAnimationListener(
				new Animation.AnimationListener() 
				{
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart (Animation animation) {}
					public void onAnimationEnd   (Animation animation) 
					{
						// An alpha animation does not keep its end state here, so the view is
						// hidden explicitly before the callback runs.
						viewOut.setVisibility(View.INVISIBLE);
						callback.run();
						out.setAnimationListener(null);
					}
				});

			viewOut.startAnimation(out);
			viewIn.startAnimation(in);
		}
	}
	
	private synchronized Bitmap applyEffect(Bitmap dest)
	{
		// clipRect and effectLevel hold whatever the setters last stored, or null and -1 if they
		// were never set.
		return com.torletro.ads.BitmapUtil.createThumbBitmap(this.activity, dest, this.clipRect, this.effectLevel, true, 1);
	}
}
