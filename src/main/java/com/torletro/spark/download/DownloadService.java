package com.torletro.spark.download;

import static com.torletro.spark.download.DownloadMode.AUTO;
import static com.torletro.spark.download.DownloadMode.MANUAL;
import static com.torletro.spark.download.DownloadMode.THUMBNAIL;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torletro.callback.DownloadListener;
import com.torletro.huf4android.NetworkMediaBridge;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.PausableThreadPoolExecutor;
import com.torletro.wonton.SystemEventMonitor;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound, sticky service that runs downloads in MANUAL, AUTO and THUMBNAIL modes. Each mode has its
 * own task map keyed by url and its own pool. Only MANUAL and AUTO keep statistics and finish
 * timers.
 */
public class DownloadService extends Service {
    final static String TAG = DownloadService.class.getSimpleName();
    // binder
    private final IBinder binder = new DownloadBinder(this);
    /**
     * Manual MediaDownloader tasks run up to 10 at a time, other manual tasks one at a time, and
     * auto and thumbnail tasks 5 each.
     */
    private PausableThreadPoolExecutor manualPool = PausableThreadPoolExecutor.create(10);
    private PausableThreadPoolExecutor manualSinglePool = PausableThreadPoolExecutor.create(1);
    private PausableThreadPoolExecutor autoPool = PausableThreadPoolExecutor.create(5);
    private PausableThreadPoolExecutor thumbnailPool = PausableThreadPoolExecutor.create(5);
    ExecutorService executor = Executors.newCachedThreadPool();
    private ConcurrentHashMap manualMap = new ConcurrentHashMap();
    private ConcurrentHashMap autoMap = new ConcurrentHashMap();
    private ConcurrentHashMap thumbnailMap = new ConcurrentHashMap();
    Timer rescheduleTimer = new Timer("DownloadService Re-schedule Timer");
    private final long retryDelay = 2000; // 2 seconds
    Timer manualTimer = null;
    Timer autoTimer = null;
    private DownloadStats manualState = new DownloadStats(this);
    private DownloadStats autoState = new DownloadStats(this);
    private BaseDownloadListener stateReceiver;

    /* System events. */

    private Observer batteryObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Power counts as ok while charging, or while the battery is not low.
            powerOk = NetworkMediaBridge.isCharging(getApplicationContext()) || !NetworkMediaBridge.isBatteryLow(getApplicationContext());
            if (powerOk)
                resume(AUTO);
            else
                pause(AUTO);
        }
    };

    private Observer wifiObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            networkAvailable = NetworkMediaBridge.checkNetWork(getApplicationContext());
            if (networkAvailable)
                resume(AUTO);
            else
                pause(AUTO);
        }
    };

    private Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // An update of true pauses both manual and auto. An update of false resumes manual
            // before auto, and auto may still stay paused under the checks in resume.
            if (!(data instanceof Boolean)) {
                Log.w(TAG, "Network observer receive update, but data is not Boolean.");
            } else if ((Boolean)data) {
                // Stop download immediately.
                pause(AUTO);
                pause(MANUAL);
            } else {
                resume(MANUAL);
                resume(AUTO);
            }
        }
    };
    private boolean use3GDataPlan = true;
    boolean networkAvailable = true;
    boolean powerOk = true;

    /**
     * Re-queue a download task for another attempt, unless a canceled task holds its place.
     * @param task The task to retry.
     */
    void retry(BaseDownloadTask task) {
        // Re-queues a task for another attempt. If a canceled task holds its url, the retry is
        // dropped instead.
        if (task == null)
            return;
        Log.v(TAG, "Retry again: " + task.name);
        task.reset();
        task.prepareRetry();
        String url = task.getUrl();
        ConcurrentHashMap map = mapFor(task.getType());
        ExecutorService pool = executorFor(task);
        if (map == null || pool == null)
            return;
        // The remove and put happen under the map lock, so a concurrent cancel sees either the old
        // task or the retried one, never a gap.
        synchronized(map) {
            DownloadTask previous = (DownloadTask)map.remove(url);
            if (previous != null && previous.isCanceled())
                return;
            map.put(url, task);
        }
        pool.execute(task);
    }

    /**
     * Reset the counters and clear the task map of the given type.
     * @param type The download type.
     */
    private void resetState(DownloadMode type) {
        DownloadStats state = stateFor(type);
        if (state != null) // reset counters
            state.reset();
        ConcurrentHashMap map = mapFor(type);
        synchronized(map) { // clear task map
            map.clear();
        }
    }

    /**
     * Schedule a delayed check whether all downloads of the given type are finished.
     * @param type The download type.
     */
    void scheduleFinishCheck(final DownloadMode type) {
        // Any pending check for this type is canceled first, so at most one finish check is
        // outstanding per type. Only AUTO and MANUAL get a timer.
        cancelTimer(type);
        Timer timer;
        if (AUTO == type) {
            if (autoTimer == null)
                autoTimer = new Timer();
            timer = autoTimer;
        } else if (MANUAL == type) {
            if (manualTimer == null)
                manualTimer = new Timer();
            timer = manualTimer;
        } else {
            timer = null;
        }
        // Runs once, after retryDelay (2000 ms).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isActive(type)) {
                    notifyFinished(type, null); // notify batch completed
                    resetState(type);
                    // Enqueuing a manual task pauses auto, so auto is resumed here once the manual
                    // batch ends.
                    if (MANUAL == type) { // resume suspended auto downloading
                        resume(AUTO);
                    }
                }
            }
        }, retryDelay);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listen to system events.
        SystemEventMonitor m = SystemEventMonitor.getInstance(
                getApplicationContext(), null);
        m.addObserverBatteryEvent(batteryObserver);
        m.addObserverWiFiEvent(wifiObserver);
        m.addNetworkObserver(networkObserver);
        // The monitor instance is released only after the observers are registered. The observers
        // stay attached until onDestroy.
        m.release();
        // listen to download events
        stateReceiver = new BaseDownloadListener(this);
        // initialize system state.
        powerOk = NetworkMediaBridge.isCharging(getApplicationContext()) || !NetworkMediaBridge.isBatteryLow(getApplicationContext());
        networkAvailable = NetworkMediaBridge.checkNetWork(getApplicationContext());
        // Without a network both queues start paused. Tasks can still be enqueued but will not run
        // until resume.
        if (!NetworkMediaBridge.isNetworkAvailable(getApplicationContext())) {
            pause(AUTO);
            pause(MANUAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        SystemEventMonitor m = SystemEventMonitor.getInstance(
                getApplicationContext(), null);
        m.deleteObserverBatteryEvent(batteryObserver);
        m.deleteObserverWiFiEvent(wifiObserver);
        m.deleteNetworkObserver(networkObserver);
        m.release();
        // clear
        cancelTimer(MANUAL);
        cancelTimer(AUTO);
        if (manualPool != null) {
            // shutdownNow interrupts running tasks, and queued tasks are dropped.
            manualPool.shutdownNow();
            manualPool = null;
        }
        if (manualSinglePool != null) {
            manualSinglePool.shutdownNow();
            manualSinglePool = null;
        }
        if (autoPool != null) {
            autoPool.shutdownNow();
            autoPool = null;
        }
        if (thumbnailPool != null) {
            thumbnailPool.shutdownNow();
            thumbnailPool = null;
        }
        if (rescheduleTimer != null) {
            rescheduleTimer.cancel();
            rescheduleTimer.purge();
            rescheduleTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /* Utilities. */

    /**
     * Get a corresponding map according the input {@link DownloadMode}.
     * @param type The download type.
     * @return {@link ConcurrentHashMap}.
     */
    final ConcurrentHashMap mapFor(DownloadMode type) {
        if (MANUAL == type)
            return manualMap;
        else if (AUTO == type)
            return autoMap;
        else if (THUMBNAIL == type)
            return thumbnailMap;
        return null;
    }



    /**
     * Get corresponding download state according to the input {@link DownloadMode}.
     * @param type The download type.
     * @return {@link DownloadStats}.
     */
    final DownloadStats stateFor(DownloadMode type) {
        // THUMBNAIL has no statistics. Callers receive null and treat the counts as 0.
        return MANUAL == type ? manualState : (AUTO == type ? autoState : null);
    }

    /**
     * Get a corresponding executor according to the type of the input task.
     * @param downloader The download task.
     * @return A corresponding executor service.
     */
    private ExecutorService executorFor(DownloadTask downloader) {
        ExecutorService pool = null;
        switch (downloader.getType()) {
            case MANUAL:
                // Only MediaDownloader tasks share the 10-thread manual pool. Every other manual
                // task is serialized.
                if (downloader instanceof MediaDownloader)
                    pool = manualPool;
                else
                    pool = manualSinglePool;
                break;
            case AUTO:
                pool = autoPool;
                break;
            case THUMBNAIL:
                pool = thumbnailPool;
                break;
        }
        return pool;
    }

    /* Internal core methods. */

    /**
     * Cancel the input download {@link DownloadMode} corresponding timer.
     * @param type The download type.
     */
    final void cancelTimer(DownloadMode type) {
        if (AUTO == type) { // Purge auto download timer.
            if (autoTimer != null) {
                autoTimer.cancel();
                autoTimer.purge();
                autoTimer = null;
            }
        } else if (MANUAL == type) { // Purge manual download timer.
            if (manualTimer != null) {
                manualTimer.cancel();
                manualTimer.purge();
                manualTimer = null;
            }
        }
    }

    /**
     * Get the current active download count for a specific type.
     * @param type The requested download type.
     * @return Current active download count.
     */
    public final int activeCount(DownloadMode type) {
        DownloadStats state = stateFor(type);
        return state != null ? state.getTotalCount() : 0;
    }

    /**
     * Get the current queued download count for a specific type.
     * @param type The requested download type.
     * @return Current queued download count.
     */
    public final int queuedCount(DownloadMode type) {
        DownloadStats state = stateFor(type);
        return state != null ? state.getSuccessCount() : 0;
    }

    /**
     * Get the current download progress for a specific type.
     * @param type The requested download type.
     * @return The download progress, or 0 if the type has no state.
     */
    public final float progress(DownloadMode type) {
        DownloadStats state = stateFor(type);
        return state != null ? state.getSpeed() : 0;
    }

    /**
     * Get current download state for a specific type whether finished or not.
     * @param type The requested download type.
     * @return True if download tasks with given type are finished, otherwise false.
     */
    final boolean isActive(DownloadMode type) {
        DownloadStats state = stateFor(type);
        // Returns the state's isFinished flag. For a type without state it returns false.
        return state != null ? state.isFinished() : false;
    }

    /* Download finished. */

    /**
     * Notify that corresponding downloader task is finished with some status.
     * @param type The download type.
     * @param e    The exception of the finished task, may be null.
     */
    void notifyFinished(DownloadMode type, Exception e) {
        // Thumbnail downloads never dispatch events.
        if (THUMBNAIL == type) // skip thumbnail
            return;

        DownloadManager am = DownloadManager.getInstance();
        DownloadStats state = stateFor(type);
        if (am != null && state != null) {
            // The event carries the total, success and fail counts, the speed, and the given
            // exception, which may be null.
            boolean active = isActive(type);
            am.dispatchEvent(type, active, state.getTotalCount(), state.getSuccessCount(),
                    state.getFailCount(), state.getSpeed(), e);
        }
        if (am != null)
            am.release();
    }

    /**
     * Remove specific download request.
     * @param url The media url to be removed.
     * @param type The download type.
     * @return The download task which being removed.
     */
    final DownloadTask removeRequest(String url, DownloadMode type) {
        ConcurrentHashMap map = mapFor(type);
        DownloadTask removed = null;
        if (map == null)
            return removed;
        synchronized(map) {
            Log.d(TAG, "Remove media download request: " + url);
            removed = (DownloadTask)map.remove(url);
        }
        return removed;
    }

    /* Public core methods. */

    /**
     * Pause downloader with specific type.
     * @param type The download type.
     */
    public final void pause(DownloadMode type) {
        if (type == MANUAL) {
            // Pausing stops new tasks from starting in the pool.
            manualPool.pause();
            manualSinglePool.pause();
        } else if (type == AUTO)
            autoPool.pause();
        else if (type == THUMBNAIL) {
            thumbnailPool.pause();
        }

    }

    /**
     * Resume downloader with specific type.
     * @param type The download type.
     */
    public final void resume(DownloadMode type) {
        boolean canResume = true;
        // With no network nothing resumes, not even MANUAL, and the pools stay paused.
        if (!NetworkMediaBridge.isNetworkAvailable(getApplicationContext())) {
            Log.v(TAG, "Try resume download but no network available: " + type);
            return;
        }

        if (MANUAL == type) { // always resume MANUAL downloading
            ; // do nothing
        } else if (AUTO == type) {
            CloudManager cm = CloudManager.getInstance(getApplicationContext());
            int userId = cm.getUserId();
            cm.release();

            CloudPreferences prefsCtrl = CloudPreferences.getInstance(getApplicationContext());
            use3GDataPlan = prefsCtrl.isUse3GDataPlan(userId);
            prefsCtrl.release();
            // Auto resumes only when the 3G data plan is allowed or the network check passed, the
            // power is ok, and the manual batch is finished.
            if (!(use3GDataPlan || networkAvailable) || !powerOk || !stateFor(MANUAL).isFinished())
                canResume = false;
        }

        if (canResume) {
            if (type == MANUAL) {
                manualPool.resume();
                manualSinglePool.resume();
            } else if (type == AUTO)
                autoPool.resume();
            else if (type == THUMBNAIL) {
                thumbnailPool.resume();
            }
        }
    }
    public final void startFileDownload(final String url, boolean resume, final int sequence,
                                        final File destination, DownloadType type, DownloadMode mode) {
        final FileDownloadTask downloader = new FileDownloadTask(url, resume, sequence, destination, type, mode);
        final CollectingListener listener = new CollectingListener(this, new DownloadListener() {
            final DownloadListener listener = null;
            @Override
            public void onProgress(Object data) {

            }

            @Override
            public void onError(Object exception) {
                Exception e = (Exception)exception;
                if (listener != null)
                    listener.dispatchError(e);
            }

            @Override
            public void onSuccess(Object result) {
                DownloadResult dResult = (DownloadResult)result;
                if (listener != null)
                    listener.dispatchSuccess(dResult.path);
            }
        });
        downloader.setListener(listener);
        enqueue(downloader, null);
    }
    /**
     * Download the specific file with the requested {@link DownloadType} and {@link DownloadMode}.
     * @param url The media url.
     * @param destination The destination file.
     * @param type The media type.
     * @param downloadPriority The download mode.
     * @param l {@link DownloadListener} object used to receive error/success events.
     */
    public final void startDownload(final String url, final File destination, DownloadType type, DownloadMode downloadPriority, final DownloadListener l) {
        final FileDownloader downloader = new FileDownloader(url, destination, type, downloadPriority);
        final CollectingListener listener = new CollectingListener(this, new DownloadListener() {
            @Override
            public void onProgress(Object data) {

            }

            @Override
            public void onError(Object exception) {
                Exception e = (Exception)exception;
                if (l != null)
                    l.dispatchError(e);
            }

            @Override
            public void onSuccess(Object result) {
                DownloadResult dResult = (DownloadResult)result;
                if (l != null)
                    l.dispatchSuccess(dResult.path);
            }
        });
        downloader.setListener(listener);
        enqueue(downloader, null);
    }

    /**
     * Download the specific media item with the requested {@link DownloadMode}.
     * @param item The cloud media item.
     * @param destination The destination file.
     * @param type The download mode.
     * @param l {@link DownloadListener} object used to receive download events.
     */
    public final void startMediaDownload(FileItem item, File destination, DownloadMode type, DownloadListener l) {
        // default download type
        DownloadType dType = DownloadType.UNKNOWN;
        // Media types other than these three keep DownloadType.UNKNOWN.
        switch (item.getMediaType()) {
            case Music:
                dType = DownloadType.MUSIC;
                break;
            case Photo:
                dType = DownloadType.IMAGE;
                break;
            case Video:
                dType = DownloadType.VIDEO;
                break;
        }

        MediaDownloader downloader = new MediaDownloader(getApplicationContext(), item, destination, type);
        downloader.setDownloadType(dType);
        CollectingListener listener = new CollectingListener(this, l);
        downloader.setListener(listener);
        enqueue(downloader, l);
    }

    /**
     * Enqueue a downloader task coming from one of the start*** methods.
     * @param task The download task.
     * @param listener Listener added to an already queued task of the same url, may be null.
     */
    private void enqueue(DownloadTask task, DownloadListener listener) {
        DownloadMode type = task.getType();
        String url = task.getUrl();
        ConcurrentHashMap map = mapFor(type);
        if (map == null)
            return;

        // A duplicate url is not queued again and its counts are unchanged. Only the extra
        // listener is attached to the queued task.
        if (map.containsKey(url)) {
            com.torletro.spark.download.DownloadListener taskListener = ((DownloadTask)map.get(url)).getListener();
            if (taskListener != null && listener != null)
                taskListener.onError(listener);
            Log.w(TAG, "Download duplicate file");
        } else {
            // Auto is paused while manual work is queued. The finish check resumes it afterwards.
            if (MANUAL == type) {  // pause auto downloading if necessary
                pause(AUTO);
            }
            synchronized(map) {
                Log.d(TAG, "Queuing downloader: " + url + " with " + type.name());
                map.put(url, task);
            }
            // New work invalidates any pending finish check for this type.
            cancelTimer(type);

            // update total count
            DownloadStats state = stateFor(type);
            if (state != null)
                state.incrementTotal();

            ExecutorService pool = executorFor(task);
            if (pool != null)
                pool.execute(task);
            // Dispatches an event so listeners see the new total count right away.
            notifyFinished(type, null);
        }
    }

    /**
     * Cancel download for a specific media with the requested {@link DownloadMode}.
     * @param url The media url to be canceled.
     * @param type The download type.
     */
    public final void cancel(String url, DownloadMode type) {
        DownloadTask downloader = null;
        ConcurrentHashMap map = mapFor(type);
        if (map == null)
            return;
        synchronized(map) {
            downloader = (DownloadTask)map.get(url);
            if (downloader != null) {
                Log.d(TAG, "Canceled " + url);
                // removeRequest locks the same map again. Java monitors are reentrant, so this
                // does not block.
                removeRequest(url, type);
                downloader.stop();
                DownloadStats state = stateFor(type);
                // A canceled task counts as a failure, so success plus fail can still reach the
                // total.
                if (state != null)
                    state.incrementFail();
            }
        }
    }

    /**
     * Cancel all downloads of a specific type.
     * @param type The download type.
     */
    public final void cancelAll(DownloadMode type) {
        Log.d(TAG, "Cancel all downloads...");
        ConcurrentHashMap map = mapFor(type);
        if (map == null)
            return;
        synchronized(map) {
            try {
                Set s = map.entrySet();
                for (Object e : s) {
                    Map.Entry entry = (Map.Entry)e;
                    DownloadTask downloader = (DownloadTask)entry.getValue();
                    if (downloader != null) {
                        downloader.stop();
                        Log.d(TAG, "Cancel " + (String) entry.getKey() + " done");
                    }
                }
                // The map and counters are cleared after every task has been told to stop.
                // Listeners then get an InterruptedException event.
                map.clear();
                DownloadStats state = stateFor(type);
                if (state != null)
                    state.reset();
                notifyFinished(type, new InterruptedException());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancel all stream downloads of a specific type.
     * @param type The download type.
     */
    public final void cancelStreams(DownloadMode type) {
        ConcurrentHashMap map = mapFor(type);
        if (map == null)
            return;
        synchronized(map) {
            try {
                // Only MediaDownloader tasks are stopped and removed here. ConcurrentHashMap
                // allows map.remove while iterating over its entry set.
                Iterator i = map.entrySet().iterator();
                DownloadStats state = stateFor(type);
                int originalCount = state.getTotalCount();
                int effectiveCount = 0;
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();
                    DownloadTask downloader = (DownloadTask)entry.getValue();
                    if (downloader != null && downloader instanceof MediaDownloader) {
                        downloader.stop();
                        map.remove(entry.getKey());
                        if (state != null) {
                            state.decrementTotal();
                        }
                        effectiveCount++;
                        Log.d(TAG, "Cancel " + (String) entry.getKey() + " done");
                    }
                }
                // The batch counts as done when success + fail + removed equals the original
                // total. For example, a total of 5 with 2 successes, 1 failure and 2 removed gives
                // 5, so listeners are notified and the counters are reset.
                if (originalCount != 0) {
                    if (state.getSuccessCount()
                            + state.getFailCount()
                            + effectiveCount == originalCount) {
                        notifyFinished(type, new InterruptedException());
                        state.reset();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
