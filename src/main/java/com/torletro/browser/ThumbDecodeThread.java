/*
 * Background worker that turns queued artwork paths into framed thumbnails for the music list.
 * enqueue, called from other threads, stores a ThumbRequest keyed by path under the lock and wakes
 * the worker. run takes requests one by one, replaces an http path with its locally cached
 * download and decodes a sampled bitmap. It then draws that bitmap cropped into the content area
 * of a frame drawable and stores the result in the adapter's artworkCache. When a request asks for
 * it, run posts a row update to the UI thread and polls uiPending until that update has run, so
 * only one row update is pending at a time. interrupt stops the loop, clears the queue and wakes a
 * waiting worker.
 */
package com.torletro.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.KeyedStack;
import com.torletro.ads.NetworkHelper;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadType;

import java.io.File;

final class ThumbDecodeThread extends Thread
{
	String tag = "DecodeThread"; // for debug
	
	final MusicListAdapter loader;
	/**
	 * When the queue already holds this many requests, enqueue drops one through removeBottom
	 * before adding.
	 */
	private int maxQueueSize = 100;
	private boolean running = true;
	private Object lock = new Object();
	/**
	 * Set by the worker before posting a row update and cleared by the posted Runnable; the worker
	 * polls it and does not take the next request until the update has run.
	 */
	boolean uiPending = false;
	
	ThumbDecodeThread(MusicListAdapter adapter) {
		super();
		loader = adapter;
	}
	
	private KeyedStack requests = new KeyedStack(); 

	@Override
	public final void run() {
		Thread.currentThread().setName("DecodeThread for ListView");
		while (this.running) {
			synchronized (this.lock) {
				// Sleeps while the queue is empty; enqueue's notify and interrupt's notifyAll wake
				// it, and both conditions are checked again after every wakeup.
				while (this.requests.size() <= 0 && this.running) {
					try {
						Log.d(tag, "waiting...");
						this.lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			// interrupt
			if(!this.running) {
				break;
			}
			
			ThumbRequest request = this.nextRequest();
			if(request == null)
				continue;
			Log.d(tag, "command: " + request.path + " " + request.position);

			if (TextUtils.isEmpty(request.path))
				continue;
			
			// An http source is replaced by its cached thumbnail download; if that file does not
			// exist yet, the request is dropped.
			if (request.path.indexOf("http") == 0) {
				File f = NetworkHelper.getCacheFile(
					loader.host,
					request.path, 
					DownloadType.THUMBNAIL
				);
				if(f == null || !f.exists()) 
					continue;
				
				request.path = f.getPath();
			}

			int decodeImageSize = loader.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
			// The same resource size is used for width and height.
			Bitmap bmp = BitmapUtil.decodeSampledBitmapFromUri(request.path, decodeImageSize, decodeImageSize, -1);
			
			if(bmp == null)
				continue;
			
			if (!this.running) {
				bmp.recycle();
				continue;
			}

			// compose the decoded image into the list frame
			int[] contentPos = loader.host.getResources().getIntArray(R.array.browser_music_list_bordercontentpos);
			Rect contentRect = new Rect(contentPos[0], contentPos[1], contentPos[2], contentPos[3]);
			Activity activity = loader.host;
			Bitmap thumb;
			if (bmp == null) {
				thumb = null;
			} else {
				Log.i("BitmapUtil", "createThumbBitmap");
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				float ratio = (float) width / height;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inScaled = false;
				Bitmap frame = BitmapFactory.decodeResource(activity.getResources(), R.drawable.browser_music_list,
						options);
				// The frame is decoded with inScaled false, and the canvas takes the frame's
				// density while drawing, so the frame is drawn at its own pixel size; the canvas
				// density is restored afterwards.
				int frameDensity = frame.getDensity();
				thumb = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
				// negative positions fall back to the frame bounds
				if (contentRect.top < 0) {
					contentRect.top = 0;
				}
				if (contentRect.left < 0) {
					contentRect.left = 0;
				}
				if (contentRect.right < 0) {
					contentRect.right = thumb.getWidth();
				}
				if (contentRect.bottom < 0) {
					contentRect.bottom = thumb.getHeight();
				}
				Rect srcRect = new Rect(0, 0, width, height);
				Rect dstRect = new Rect(contentRect);
				// crop the source to the aspect ratio of the content area
				if (ratio < 1.0) {
					int diff = Math.abs((int) ((float) width * contentRect.height() / contentRect.width()) - height);
					srcRect.top += diff / 2;
					srcRect.bottom -= diff / 2;
				} else {
					int diff = Math.abs((int) ((float) height * contentRect.width() / contentRect.height()) - width);
					srcRect.left += diff / 2;
					srcRect.right -= diff / 2;
				}
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
				Paint background = new Paint();
				background.setColor(Color.BLACK);
				Canvas canvas = new Canvas(thumb);
				int canvasDensity = canvas.getDensity();
				canvas.setDensity(frameDensity);
				canvas.drawBitmap(frame, 0.0f, 0.0f, null);
				// The content area is filled black before the artwork goes over it, so transparent
				// artwork pixels show black rather than the frame.
				canvas.drawRect(contentRect, background);
				canvas.drawBitmap(bmp, srcRect, dstRect, paint);
				canvas.setDensity(canvasDensity);
				// Both source bitmaps are recycled here; only the composed thumbnail goes on to
				// the cache.
				frame.recycle();
				bmp.recycle();
			}
			final Bitmap bitmap = thumb;
			
			if (bitmap == null)
				continue;
			
			// Checked again after the slow decode and compose, so a stopped thread recycles the
			// result instead of caching it.
			if (!this.running) {
				bitmap.recycle();
				continue;
			}
			
			// add thumb to cache
			loader.artworkCache.put(request.path, bitmap);

			// Requests enqueued with willActivity false only fill the cache.
			if (!request.notifyUi)
				continue;
			
			this.uiPending = true;
			loader.host.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					int wantedChild = loader.getChildIndex(request.position);
					// A negative index means the row for this position is not on screen; the
					// bitmap stays in the artwork cache for when the row is shown.
					if(wantedChild < 0) {
						uiPending = false;
					}
					else {
						Log.d(tag, "update ui: wantedChild: " + wantedChild);
						// getChildAt indexes the ListView's current child views, not adapter
						// positions, hence the mapping through getChildIndex.
						View childView = loader.listView.getChildAt(wantedChild);
						UpdateView(childView, bitmap);
						uiPending = false;
					}
					
				}
			});
			
			// wait for ui complete
			if (!this.running) {
				break;
			}
			// Polls every 100 ms; interrupt clears running and interrupts the sleep, so the wait
			// ends even if the posted Runnable never runs.
			while (this.uiPending && this.running) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Requires the row view's tag to be its ViewHolder; it swaps the loading view for the
	 * thumbnail and fades the thumbnail in from 20% to full opacity over 400 ms.
	 */
	private static void UpdateView(View childView, Bitmap bitmap)
	{
        final ViewHolder holder = (ViewHolder) (childView.getTag());
        
        holder.thumbnail = bitmap;
		holder.thumbView.setImageBitmap(holder.thumbnail);
		
		holder.loadingView.setVisibility(View.INVISIBLE);
		holder.thumbView.setVisibility(View.VISIBLE);
		
		// start fade in animation
		AlphaAnimation logoAnimation = new AlphaAnimation(0.2f, 1f);
		logoAnimation.setDuration(400);
		holder.thumbView.startAnimation(logoAnimation);
	}

	// notice: this fun changes requests of Thread
	private synchronized ThumbRequest nextRequest() {
		return (ThumbRequest) this.requests.pop();
	}

	// notice: this fun changes requests of Thread
	synchronized final void enqueue(String path, int position, boolean willActivity) {
		// Null or empty paths queue nothing.
		if(path == null || path.length() <= 0)
			return;
		
		ThumbRequest p = new ThumbRequest(this);
		p.path = path;
		p.position = position;
		p.notifyUi = willActivity;
		
		synchronized (this.lock) {
			if(this.requests.size() >= this.maxQueueSize) {
				this.requests.removeBottom();
			}
			
			// A repeated path replaces the earlier request, so the newest position and notify flag
			// win and each path has at most one pending request.
			if(this.requests.contains(path)) {
				this.requests.remove(path);
			}
			this.requests.put(path, p);
			this.lock.notify();
		}
	}


	@Override
	public final void interrupt() {
		// running is cleared before the notify so the woken worker sees it and leaves its loop.
		this.running = false;
		synchronized (this.lock) {
			this.requests.clear();
			// force unlock the thread
			this.lock.notifyAll();
		}

		super.interrupt();		
	}
}
