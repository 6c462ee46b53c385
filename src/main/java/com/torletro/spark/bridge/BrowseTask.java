/*
 * Runs one browse request on a worker thread and reports its results to a JavaScript callback
 * through the host bridge, as a state machine whose current step is held in state. The caller sets
 * query, offset, count, page size, mode and any pending JSON before run. run then prepares a
 * thumbnail queue keyed by sourceId, does an initial browse or indexes the JSON items, streams
 * completed thumbnails in pages, and finishes. Each step checks the inherited cancelled flag, and
 * cancel reads state under the same lock. finish sends BROWSE_INTERRUPTED when cancelled, removes
 * the queue and notifies the listener.
 */
package com.torletro.spark.bridge;

import android.os.Debug;
import android.os.Process;

import com.torletro.ads.LogHelper;
import com.torletro.jsbridge.JsBridge;
import com.torletro.huf4android.HufHost;
import com.torletro.spark.cache.ThumbnailManager;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.ItemObject;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowseTask extends CancellableTask {
	static private final String TAG = BrowseTask.class.getSimpleName();
	private String query = null;
	/**
	 * -1 marks the value as unset; setOffset and setCount replace it, and the browse step clamps
	 * any negative value to 0.
	 */
	private int offset = -1;
	private int count = -1;
	private String sourceId = null;
	private String jsCallback = null;
	private int pageSize = 1; /* Default page size. */
	private MediaBrowser browser = null;
	private HufHost hufHost = null;
	private boolean profileAllocs = false;
	private BrowseListener terminationListener = null;
	/**
	 * Refreshed from ThumbnailManager.getBatchCount after the browse, after indexing and after
	 * every streamed page; streaming loops while it is positive.
	 */
	private int remaining = 0; /* Number of outstanding thumbnails for the browse task. */
	/**
	 * Counts completed steps; run switches on it and falls through the later cases, and cancel
	 * compares it with 4 under lock.
	 */
	private int state = 0; /* Internal state of the task. */
	private Object lock = new Object(); /* Lock on state transitions. */
	private int mode = 0; /* Mode of operation: 0 - standard, 1 - lightweight, 2 - JSON item list. */
	private JSONArray jsonItems = null; /* Set if JSON pre-processing is being used to specify a set of object
	                                       ids to be displayed. */
	private String pendingJson = null; /* Pending JSON string to be queued prior to task running. */
	
	public BrowseTask(MediaBrowser mediaBrowser, HufHost host, String ticket, String cb, BrowseListener listener)
	{
		super();
		browser = mediaBrowser;
		hufHost = host;
		sourceId = ticket;
		jsCallback = cb;
		terminationListener = listener;
	}
	
	public final void setQuery(String queryUrl)
	{
		query = queryUrl;
	}
	
	public final void setPendingJson(String pendingJson)
	{
		this.pendingJson = pendingJson;
	}
	
	public final void setOffset(String s)
	{
		/* If parameter is defined */
		if(null != s && s.length() > 0) {
			// Integer.valueOf throws NumberFormatException for non-numeric text, which reaches the
			// caller; "20" gives offset 20.
			offset = Integer.valueOf(s).intValue();
		}
		else { /* Default offset value when not defined. Range 0 - (N - 1). */
			offset = 0;
		}
	}
	
	public final void setCount(String s)
	{
		if(null != s && s.length() > 0) {
			count = Integer.valueOf(s).intValue();
		}
		else {
			count = 0;
		}
	}
	
	public final void setPageSize(String pg)
	{
		// parseInt throws NumberFormatException on null or non-numeric text; a value of 0 or less
		// makes run skip creating the thumbnail queue.
		this.pageSize = Integer.parseInt(pg);
	}
	
	public final void setMode(String sMode)
	{
		if(null == sMode) {
			mode = 0;
		}
		else {
			// A non-numeric string throws NumberFormatException; values other than 0, 1 or 2 do
			// nothing in the browse step and reach streaming with remaining at 0.
			mode = Integer.parseInt(sMode);
		}
	}
	
	public final void enableJsonMode()
	{
		mode = 2;
	}
	
	@Override
	public void run() {
	    // Lowers the worker's priority and names the thread after the query; the name is reset to
	    // Idle at the end of run.
	    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		Thread.currentThread().setName(TAG + ": " + query);
	
		if(profileAllocs ){
			Debug.startAllocCounting();
		}

	    switch(state) {
	    default:
	        LogHelper.logMessage("e", TAG, "Unknown state: " + state);
	        break;

	    case 0:
	        // A task cancelled before it starts only runs finish, which reports
	        // BROWSE_INTERRUPTED.
	        if (cancelled.get()) { finish(); break; }

	        prepare:
	        {
	            /* JSON mode: parse the pending list of item ids. */
	            if (mode == 2) {
	                try {
	                    jsonItems = new JSONArray(pendingJson);
	                    pendingJson = null;
	                    if (jsonItems != null) {
	                        // count becomes the number of ids, e.g.
	                        // ["id_medialibrary_image_7","x"] gives 2, including ids that
	                        // indexItems later skips.
	                        count = jsonItems.length();
	                    }
	                } catch (JSONException e) {
	                    /* Malformed JSON is answered with INVALID_ARGUMENT and skips the queue setup. */
	                    BrowseResult invalid = new BrowseResult();
	                    invalid.ticket = sourceId;
	                    hufHost.CallJSFunction(jsCallback, new String[] { invalid.toJson("INVALID_ARGUMENT") });
	                    // Leaving the labelled block skips queue creation and the state increment;
	                    // control still falls into the browse step with jsonItems null, so
	                    // indexItems returns at once.
	                    break prepare;
	                }
	                pendingJson = null;
	            }

	            /* Create thumbnail queue. */
	            if (pageSize > 0) {
	                ThumbnailManager.createQueue(sourceId);
	            }
	            synchronized (lock) { state++; }
	        }

	        /* fall through */
	    case 1:
	        if (cancelled.get()) { finish(); break; }
	        switch (mode) {
	        case 0:
	        case 1:
	            {
	                String[] args = new String[1];
	                if (offset < 0) offset = 0;
	                if (count < 0) count = 0;
	                // A query of "0" is passed as null; the last argument is true when pageSize is
	                // 0 or less, which is the case where no queue was created.
	                BrowseResult result = browser.browse(!"0".equals(query) ? query : null, offset, count, sourceId, pageSize <= 0);
	        		if(null == result) LogHelper.logMessage("e", TAG, "Browse Result is null.");
	        		if(!cancelled.get() && result != null) {
	        			// Lightweight mode still reads the batch count but reports 0 to the page,
	        			// because streamResults sends nothing in that mode.
	        			remaining = ThumbnailManager.getBatchCount(sourceId, pageSize);
	        			if(mode == 0) {
	        				result.remainingCount = remaining;
	        			}
	        			else if (mode == 1) { result.remainingCount = 0; }
	
	        			result.thumbnailUpdate = false;
	        			args[0] = result.toJson("BROWSE_OK");
	        			hufHost.CallJSFunction(jsCallback, args);
	        		}
	            }
	            break;
	        case 2:
	            // JSON mode sends no initial page; its items arrive only through streaming.
	            indexItems();
	            break;
	        default:
	            break;
	        }
	        synchronized (lock) { state++; }

	        /* fall through */
	    case 2:
	        if (cancelled.get()) { finish(); break; }
	        streamResults();

	        /* fall through */
	    case 3:
	        finish();

	        // After a full run in which streaming ended normally, state reaches 4 here.
	        synchronized (lock) { state++; }
	    } // end switch(state);

		if(profileAllocs) {
			Debug.stopAllocCounting();
			StringBuilder b = new StringBuilder(1024);
			b.append(Debug.getGlobalAllocCount()).append(" ");
			b.append(Debug.getGlobalAllocSize()).append(" ");
			b.append(Debug.getGlobalFreedCount()).append(" ");
			b.append(Debug.getGlobalFreedSize()).append(" ");
			b.append(Debug.getGlobalGcInvocationCount()).append(" ");
			b.append(Debug.getThreadAllocCount()).append(" ");
			b.append(Debug.getThreadAllocSize()).append(" ");
			b.append(Debug.getThreadGcInvocationCount());
			LogHelper.logMessage("d", TAG, b.toString());
		}

		Thread.currentThread().setName(TAG + ": Idle");
	}
	
	/*	Item ID format <object_id> = <prefix>_<Object_ID>
	 * 	<prefix>
	 *		id_medialibrary_image
	 *		id_medialibrary_video
	 *
	 *	Object ID (Integer)
	 *		<media_id>
	 */
	
	private void indexItems() {
	    // Without a parsed list there is nothing to enqueue, and remaining keeps its prior value.
	    if (null == jsonItems) {
	        return;
	    }

	    for (int i = 0; i < jsonItems.length(); i++) {
	        try {
	            String itemId = jsonItems.getString(i);
	            if (null != itemId) {
	                boolean isImage = itemId.startsWith("id_medialibrary_image");
	                boolean isVideo = itemId.startsWith("id_medialibrary_video");
	                if (isImage || isVideo) {
	                    // Takes the digits after the last underscore, e.g.
	                    // "id_medialibrary_video_15" gives id 15 with media type 2; a non-numeric
	                    // tail throws NumberFormatException, which is caught below so that id is
	                    // skipped.
	                    int id = Integer.valueOf(itemId.substring(itemId.lastIndexOf('_') + 1));
	                    /* Media type: 3 - image, 2 - video. */
	                    ThumbnailManager.enqueueTaskWithSource(sourceId, id, null, itemId, isImage ? 3 : 2);
	                }
	            }
	        } catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
	        }
	    }

	    remaining = ThumbnailManager.getBatchCount(sourceId, pageSize);
	}

	private void streamResults() {
	    /* Lightweight mode streams no thumbnails. */
	    if (mode == 1) {
	        // Returning here skips the state increment, so state ends at 3 after finish rather
	        // than 4.
	        return;
	    }

	    String[] args = new String[1];
	    while (remaining > 0) {
	        BrowseResult result = new BrowseResult();
	        // Fills one page of up to pageSize completed thumbnails; with pageSize 3 and two
	        // ready, the third take returns null and a page of 2 is sent, and a page with no items
	        // is still sent.
	        for(int resultsFilled = 0; resultsFilled < pageSize; resultsFilled++) {
	        	if(cancelled.get()) { return; }
	        	ItemObject item = ThumbnailManager.takeCompletedThumbnail(hufHost.getContentResolver(), sourceId);
	        	if(item == null) break;
	        	result.addResult(item);
	        }
	
	                // A cancel while filling or before sending returns without the state
	                // increment.
	                if (cancelled.get()) return;
	                result.errorCode = "BROWSE_OK";
	                result.ticket = sourceId;
	                // remaining is re-read from ThumbnailManager for each page, so the loop ends
	                // once it reports no batches left.
	                remaining = ThumbnailManager.getBatchCount(sourceId, pageSize);
	                result.remainingCount = remaining;
	                result.thumbnailUpdate = true;
	                if (query != null) { result.prefixIds(query); }
	                args[0] = result.toJson("BROWSE_OK");
	                hufHost.CallJSFunction(jsCallback, args);
	    }

	    synchronized (lock) { state++; }
	}
	
	@Override
	public final void cancel()
	{
		super.cancel();
		/* Purge the queue of thumbnail requests. */
		ThumbnailManager.cancelTasks(hufHost.getContentResolver(), sourceId);
		synchronized(lock) {
			// finish runs here only once state is 4, sending BROWSE_INTERRUPTED and notifying the
			// listener a further time.
			if (state == 4) {
				finish();
			}
		}
	}
	
	/**
	 * Static so a caller can report BROWSE_INTERRUPTED for a ticket without a task instance; the
	 * result carries only the ticket and thumbnailUpdate false.
	 */
	public static void sendInterrupted(String ticket, JsBridge bridge, String callback)
	{
		String[] browseInterruptedArgs = new String[1];
		BrowseResult interruptedErrorResult = new BrowseResult();
		interruptedErrorResult.ticket = ticket;
		interruptedErrorResult.thumbnailUpdate = false;
		browseInterruptedArgs[0] = interruptedErrorResult.toJson("BROWSE_INTERRUPTED");
		bridge.CallJSFunction(callback, browseInterruptedArgs);
	}

	private void finish()
	{
		// Only the interrupted message depends on cancellation; the queue removal and the listener
		// call happen either way.
		if (cancelled.get()) {
			sendInterrupted(sourceId, hufHost, jsCallback);
		}
		ThumbnailManager.removeQueue(sourceId);
		terminationListener.onBrowseTerminated(sourceId);
	}
}
