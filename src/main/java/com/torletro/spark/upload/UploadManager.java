/*
 * Wraps a bound UploadService in a process-wide singleton that forwards uploads, counts, progress
 * and start, stop and cancel requests to it, and passes status on to observers. The constructor
 * starts the binding, and the connection callback fills the service field later, so each operation
 * first calls waitForService, which polls for about three seconds. Batch uploads run on a cached
 * thread pool, and their futures are kept per mode so cancel can interrupt them before cancelling
 * in the service. notifyStatus holds back observer events while any batch is still running, and
 * clears the mode's futures once a status reports completion.
 */
package com.torletro.spark.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.mediagrid.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * UploadManager will bind UploadService automatically after getInstance call.
 */
public class UploadManager extends Observable {
    static String TAG = UploadManager.class.getSimpleName();

    /** Instance (Singleton Pattern) */
    private static UploadManager instance = null;

    /** Application Context */
    protected Context appContext = null;
    
    /** Executor */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Counts batches that are inside their upload loop; notifyStatus sends events only while it is
     * zero.
     */
    AtomicInteger activeCount = new AtomicInteger(0);

    /** Service */
    UploadService service = null;
    /**
     * Until this callback runs after bindService, service stays null and the accessors report
     * zero.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder iservice) {
            Log.v(TAG, "[Service]: onServiceConnected");
            // Casting to UploadBinder reaches the service object directly, which works only when
            // the binder is that local type.
            service = ((UploadBinder) iservice).getService();
        }

        public final void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** Futures */
    private ArrayList manualFutures = new ArrayList(), autoFutures = new ArrayList();

    /**
     * UploadManager Constructor and Instance Getter
     */

    private UploadManager(final Context context) {
        // The application context is kept so the binding does not depend on the lifetime of the
        // caller's component.
        appContext = context.getApplicationContext();

        // bind service
        if (service == null) {
            Log.w(TAG, "upload service is null");
            appContext.bindService(new Intent(appContext, UploadService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Synchronized so that concurrent first calls create and bind only one instance; later calls
     * ignore their context.
     */
    public static synchronized UploadManager getInstance(final Context context) {
        if (instance == null) {
            instance = new UploadManager(context);
        }
        return instance;
    }

    /**
     * Accessor
     */

    public final int getPendingCount(UploadMode mode) {
        return (service == null) ? 0 : service.getPendingCount(mode);
    }

    public final int getCompletedCount(UploadMode mode) {
        return (service == null) ? 0 : service.getCompletedCount(mode);
    }

    public final float getProgress(UploadMode mode) {
        return (service == null) ? 0.0f : service.getProgress(mode);
    }

    /**
     * Operations
     */

	private final int defaultType = 2;
	/**
	 * Runs on the executor so the caller is not blocked by waitForService. Each file is queued
	 * with a null callback, and the batch callback fires once, with null, after the whole list has
	 * been handed over. If the service never connects, the batch does nothing and no callback
	 * fires.
	 */
	public final void uploadFiles(final ArrayList list, final UploadMode mode, final AsyncCallback callback) {
		ArrayList futureQueue = getFutures(mode);
	    Future future = executor.submit(new Callable() {
	        public final Object call() {
	            if (waitForService()) {
	                activeCount.incrementAndGet();
	                for (MediaItem item : (ArrayList<MediaItem>) list) {
	                    service.upload(new File(item.filePath), mode, null);
	                }
	                activeCount.decrementAndGet();
	                if (callback != null) callback.onComplete(null);
	            }
	            return null;
	        }
	    });
	    // Stores the future so cancel can interrupt the batch.
	    if (futureQueue == null || future == null) 
	        return;
	    futureQueue.add(future);
	}

	/**
	 * Runs on the caller's thread and may block for about three seconds while the service
	 * connects.
	 */
	public final void uploadFile(final File file, final UploadMode mode, final AsyncCallback callback) {
		if (waitForService()) {
			service.upload(file, mode, callback);
		}
	}

	/**
	 * A null mode starts both queues, MANUAL first.
	 */
	public final void start(UploadMode mode) {
		if (waitForService()) {
			if (mode == null) {
				service.start(UploadMode.MANUAL);
				service.start(UploadMode.AUTO);
			} else
				service.start(mode);
		}
	} 	

	public final void stop(UploadMode mode) {
		if (waitForService()) {
			if (mode == null) {
				service.stop(UploadMode.MANUAL);
				service.stop(UploadMode.AUTO);
			} else
				service.stop(mode);
		}
	}

	/**
	 * Batch futures are cancelled with interruption before the service cancels its queue, so no
	 * batch keeps adding files after that queue is cleared.
	 */
	public final void cancel(final UploadMode mode) {
	    executor.execute(new Runnable() {
    		public final void run() {
    			if (waitForService()) {
    				// cancel task first
    				ArrayList futureQueue = getFutures(mode);
    				if (futureQueue != null) {
    					for (Iterator iter = futureQueue.listIterator(); iter.hasNext();) {
    						Future future = (Future) iter.next();
    						future.cancel(true);
    					}
    					futureQueue.clear();
    				}

    				service.cancel(mode);
    			}
    		}
	    });
	}

	/**
	 * Polls once a second. If the service is still null after the third sleep, the method gives up
	 * and returns false, so callers skip their work.
	 */
	final boolean waitForService() {
		boolean res = true;
		
		if (service == null) {
			int count = 0;
			
			while (service == null) {
				Log.w(TAG, "wait service to start up");
				try {
					Thread.sleep(1000); 
					count++;
					if (count > 2){
						res = false;
						Log.e(TAG, "Service not prepare well: todo -> error handle");
						break;
					}
				} catch (InterruptedException e) {
					// An interrupt, such as cancel(true) on a batch that is still waiting here,
					// also returns false and skips the uploads.
					e.printStackTrace();
					res = false;
					break;
				}
			}
		}

		return res;
	}
	
	/**
	 * Switching on a null mode throws NullPointerException, so only start and stop accept null.
	 * Any other unlisted mode yields null.
	 */
	final ArrayList getFutures(final UploadMode mode) {
	    ArrayList futureQueue = null;
	    switch (mode) {
	    case MANUAL:
	        futureQueue = manualFutures;
	        break;
	    case AUTO:
	        futureQueue = autoFutures;
	        break;
	    }
	    return futureQueue;
	}
	
	protected final void notifyStatus(UploadMode mode, boolean complete, int total, int succeeded, int failed, float averageSpeed, Exception exception) {
	    setChanged();
	    // If a batch is active, the event is dropped, but setChanged has already left the changed
	    // flag set.
	    if (activeCount.get() == 0)	    	
	    	notifyObservers(new UploadEvent(this, mode, complete, total, succeeded, failed, averageSpeed, exception));
	    // Once a completed status arrives, the finished futures are released.
	    if (complete) {
    	    ArrayList futureQueue = getFutures(mode);
    	    if (futureQueue != null)
    	        futureQueue.clear();
	    }
	}
}
