package com.torletro.spark.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.mediacloud.MediaCloudClient;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.mediacloud.util.CloudPaths;
import com.torletro.mediagrid.MediaItem;
import com.torletro.spark.bridge.ServerType;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** @ingroup SPARK_EXT
 * @defgroup SPARK_DOWNLOAD Downloading
 *
 * This module exports API's which are used to download files from servers and the media cloud.
 */
public class DownloadManager extends Observable {
    /**
     * Instances share one static reference count: each getInstance() call must be paired with one
     * release(), and the last release drops the singleton and shuts its executor down.
     */
    static final String TAG = DownloadManager.class.getSimpleName();
    private static DownloadManager instance = null;
    private static AtomicInteger refCount = new AtomicInteger(0);
    DownloadService service = null;
    /**
     * The service field is null until the asynchronous bind completes and again after a
     * disconnect, so every service call in this class is guarded by a null check and silently does
     * nothing in that window.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v(TAG, "[Service]: onServiceConnected");
            service = ((DownloadBinder)binder).getService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    private DownloadManager() {
        Log.v(TAG, "Construct instance");
        // Binding runs on the executor after a 500 ms sleep, so calls made right after
        // getInstance() find no service yet; the finally block binds even if the sleep is
        // interrupted.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    Thread.sleep(500); // short delay before binding the download service
                } catch (Exception e) {
                    // Do nothing
                } finally {
                    App.getContext().bindService(
                        new Intent(App.getContext(), DownloadService.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        });
    }

    /** @ingroup SPARK_DOWNLOAD
     * Gets the single instance of DownloadManager.
     *
     * @return The single instance of DownloadManager.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }

        refCount.incrementAndGet();
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so the executor already exists when the
     * constructor submits the bind task.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    AtomicInteger activeTasks = new AtomicInteger(0);
    private Random random = new Random(new Date().getTime());

    // the task map per queue
    private ConcurrentHashMap manualTasks = new ConcurrentHashMap();
    private ConcurrentHashMap autoTasks = new ConcurrentHashMap();
    private ConcurrentHashMap thumbnailTasks = new ConcurrentHashMap();

    /**
     * Returns null for a queue value with no map; callers check for null before using the result.
     */
    final ConcurrentHashMap getTaskMap(DownloadMode mode) {
        ConcurrentHashMap map = null;
        switch (mode) {
        case MANUAL:
            map = manualTasks;
            break;
        case AUTO:
            map = autoTasks;
            break;
        case THUMBNAIL:
            map = thumbnailTasks;
            break;
        default:
            break;
        }

        return map;
    }

    /** @ingroup SPARK_DOWNLOAD
     * Downloads a list of files from SParkMedia with given callback called while the files are downloaded.
     *
     * @param list The list of SParkMedias.
     * @param c   The type of media need to be downloaded.
     * @param mode The kind of the queue which the download task will move to.
     * @param e   The callback which is called while download has been done.
     */
    @SuppressWarnings({ "unchecked" })
    public final void downloadItems(final List list, final DownloadType c, final DownloadMode mode, final AsyncCallback e) {
        if (executor != null) {
            ConcurrentHashMap map = getTaskMap(mode);
            // Tickets are a server-type prefix plus a random int, so two tasks can collide and the
            // later put replaces the earlier Future in the map.
            String ticket = ServerType.DLNA_DMS + String.valueOf(random.nextInt());
            // The task is submitted before its ticket is stored, so a very fast task can finish
            // before the map holds its entry.
            Future task = executor.submit(new Callable() {
                @Override
                public Object call() {
                    // Load files and download them all
                    File storageDir = DownloadUtils.getStorageDir(c);
                    for (MediaItem item : (List<MediaItem>) list) {
                        File file = new File(storageDir, DownloadUtils.buildFileName(c, item.caption, item.filePath));
                        downloadItem(item, file, c, mode);
                    }

                    if (e != null) {
                        e.onComplete(null);
                    }
                    return null;
                }
            });

            if (map != null && task != null) {
                map.put(ticket, task);
            }
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Downloads a file from remote server to local storage.
     *
     * @param file The remote url of a file.
     * @param toFile The local file path which the remote file will be save to.
     * @param c   The type of media need to be downloaded.
     * @param mode The kind of the queue which the download task will move to.
     * @param l   The callback which is called while download has been done.
     */
    public final void downloadFile(String file, File toFile, DownloadType c, DownloadMode mode, com.torletro.callback.DownloadListener l) {
        if (service != null) {
            service.startDownload(file, toFile, c, mode, l);
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Downloads a file from SparkMedia to local storage.
     *
     * @param item The item which needs to be downloaded.
     * @param file The local file path which the remote file will be save to.
     * @param c   The type of media need to be downloaded.
     * @param mode The kind of the queue which the download task will move to.
     */
    public final void downloadItem(MediaItem item, File file, DownloadType c, DownloadMode mode) {
        // A selected or flagged item goes through startFileDownload; otherwise the item's filePath
        // is used as the download source and no listener is attached.
        if (item.selected || item.flags > 0) {
            if (service != null) {
                service.startFileDownload(item.filePath, item.selected, item.flags, file, c, mode);
            }
        } else {
            downloadFile(item.filePath, file, c, mode, null);
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Downloads a list of cloud files with given callback called while the files are downloaded.
     *
     * @param list The list of SParkMedias.
     * @param mode The kind of the queue which the download task will move to.
     * @param e   The callback which is called while download has been done.
     */
    @SuppressWarnings({ "unchecked" })
    public final void downloadCloudFiles(final List list, final DownloadMode mode, final AsyncCallback e) {
        if (executor != null) {
            ConcurrentHashMap map = getTaskMap(mode);
            // The CL_ClOUD prefix lets cancelCloudTasks pick out cloud tasks by ticket.
            final String ticket = ServerType.CL_ClOUD.getValue() + String.valueOf(random.nextInt());
            Future task = executor.submit(new Callable() {
                @Override
                public Object call() {
                    // While activeTasks is above zero, dispatchEvent suppresses observer events;
                    // the decrement is skipped if something outside the per-item catch throws,
                    // which leaves events suppressed.
                    activeTasks.incrementAndGet();

                    for (MediaItem item : (List<MediaItem>) list) {
                        String uri = item.filePath;
                        if (!TextUtils.isEmpty(uri) && uri.startsWith("http-cld://")) {
                            try {
                                FileItem file = MediaCloudClient.getFileItem(App.getContext(), uri.substring(11));
                                FileItem parentFolder = null;
                                try {
                                    parentFolder = MediaCloudClient.getFileItem(App.getContext(), CloudPaths.getParentDirectory(file.getPath()));
                                } catch (Exception exception) {
                                    // A missing parent folder is tolerated and passed on as null;
                                    // any other lookup error aborts only this item.
                                    if (exception instanceof CloudException && (((CloudException) exception).errorCode == ErrorCode.PATH_NOT_EXISTED)) {
                                        // Do nothing if parent directory not exists
                                    } else {
                                        throw exception;
                                    }
                                }
                                File localFile = CloudPaths.getLocalMediaFile(file, parentFolder);
                                // The queue passed in as mode is used, so the ticket is looked up in
                                // the map where it was stored.
                                downloadCloudFile(file, localFile, mode, ticket, null);
                            } catch (Exception exception) {
                                Log.e(TAG, "downloadMediaCloudFiles failed: " + exception.getMessage());
                            }
                        }
                    }

                    activeTasks.decrementAndGet();
                    if (e != null) {
                        e.onComplete(null);
                    }
                    return null;
                }
            });

            if (map != null && task != null) {
                map.put(ticket, task);
            }
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Downloads a file from Cloud to local storage.
     *
     * @param fileItem The cloud item which needs to be downloaded.
     * @param file The local file path which the remote file will be save to.
     * @param mode The kind of the queue which the download task will move to.
     * @param ticket The ticket which identifies the downloading task.
     * @param l   The callback which is called while download has been done.
     */
    public final void downloadCloudFile(FileItem fileItem, File file, DownloadMode mode, String ticket, com.torletro.callback.DownloadListener l) {
        ConcurrentHashMap map = getTaskMap(mode);
        // Starts the download when there is no map or ticket to check, or while the ticket is
        // still registered, so a task cancelled and removed from the map does not start new
        // downloads.
        if ((map == null) || ticket == null || map.get(ticket) != null) {
           if (service != null) {
               service.startMediaDownload(fileItem, file, mode, l);
           }
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Unloads the instance that returned by getInstance().
     */
    public synchronized final void release() {
        // Extra release() calls push the count below zero; it is reset to 0 and the singleton is
        // torn down anyway.
        int count = refCount.decrementAndGet();

        if (count <= 0) {
            if (count < 0) {
                Log.w(TAG, "Warning, reference count is less than zero.");
                refCount.set(0);
            }

            instance = null;
            Log.v(TAG, "Destroy instance");

            // Destroy instance if we don't need it anymore
            if (executor != null) {
                // After shutdown the executor is null, so every method that needs it becomes a
                // no-op on this instance.
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Cancels a file downloading by the specified ticket.
     *
     * @param ticket The ticket of the downloading task.
     */
    public final void cancelDownload(String ticket) {
        // A null or empty ticket is ignored; otherwise the service is asked to cancel it in all
        // three queues.
        if (TextUtils.isEmpty(ticket)) {
            return;
        }

        cancelDownloadOfType(ticket, DownloadMode.MANUAL);
        cancelDownloadOfType(ticket, DownloadMode.AUTO);
        cancelDownloadOfType(ticket, DownloadMode.THUMBNAIL);
    }

    private void cancelDownloadOfType(String ticket, DownloadMode mode) {
        if (service != null) {
            service.cancel(ticket, mode);
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Cancels all downloading tasks which the queue is of the specified DownloadMode.
     *
     * @param mode The kind of the queue which the download task will move to.
     */
    public final void cancelTasks(final DownloadMode mode) {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    ConcurrentHashMap map = getTaskMap(mode);
                    // Synchronizing on a null map would throw before the null check runs.
                    synchronized(map) {
                        if (map != null) {
                            Iterator iter = map.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry)iter.next();
                                Future task = (Future)entry.getValue();
                                task.cancel(true);
                            }
                            map.clear();
                        }
                    }

                    if (service != null) {
                        service.cancelAll(mode);
                    }
                }
            });
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Cancels all cloud downloading tasks in the queue of the specified DownloadMode.
     *
     * @param mode The kind of the queue which the download task will move to.
     */
    @SuppressWarnings({ "unchecked" })
    public final void cancelCloudTasks(final DownloadMode mode) {
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    ConcurrentHashMap map = getTaskMap(mode);
                    if (map != null) {
                        synchronized(map) {
                            // Removing through the map while iterating is allowed here because
                            // ConcurrentHashMap iterators are weakly consistent and do not throw
                            // on concurrent changes.
                            for (Iterator its = map.entrySet().iterator(); its.hasNext();) {
                                Map.Entry entry = (Map.Entry)its.next();
                                String ticket = (String)entry.getKey();
                                if (ticket.startsWith(ServerType.CL_ClOUD.getValue())) {
                                    Future task = (Future)entry.getValue();
                                    task.cancel(true);
                                    map.remove(ticket);
                                }
                            }
                        }
                    }

                    if (service != null) {
                        service.cancelStreams(mode);
                    }
                }
            });
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Pauses all downloading tasks of the specified DownloadMode.
     *
     * @param mode The kind of the queue which the download task will move to.
     */
    public final void pauseDownloads(DownloadMode mode) {
        if (service != null) {
            // A null queue means all three queues.
            if (mode == null) {
                service.pause(DownloadMode.MANUAL);
                service.pause(DownloadMode.AUTO);
                service.pause(DownloadMode.THUMBNAIL);
            } else {
                service.pause(mode);
            }
        }
    }

    /** @ingroup SPARK_DOWNLOAD
     * Resumes all downloading tasks of the specified DownloadMode.
     *
     * @param mode The kind of the queue which the download task will move to.
     */
    public final void resumeDownloads(DownloadMode mode) {
        if (service != null) {
            if (mode == null) {
                service.resume(DownloadMode.MANUAL);
                service.resume(DownloadMode.AUTO);
                service.resume(DownloadMode.THUMBNAIL);
            } else {
                service.resume(mode);
            }
        }
    }

    protected final void dispatchEvent(DownloadMode mode, boolean finished, int queuedCount, int completedCount, int failedCount, float progress, Exception e) {
        // setChanged is called before the check, so the changed flag stays set even when
        // notification is suppressed.
        setChanged();

        // no events while cloud file lookups are running
        if (activeTasks.get() == 0) {
            notifyObservers(new DownloadEvent(this, mode, finished, queuedCount, completedCount, failedCount, progress, e));
        }

        // clear map if finished
        if (finished && activeTasks.get() == 0) {
            // A finished queue forgets its tickets once no cloud file lookups are running, so
            // later downloadCloudFile calls with those tickets start nothing.
            ConcurrentHashMap map = getTaskMap(mode);
            if (map != null) {
                map.clear();
            }
        }
    }

    @SuppressWarnings({ "unchecked" })
    public final int getQueuedCount(DownloadMode mode) {
        // Despite the names, this returns the service's activeCount, and getFinishedCount returns
        // its queuedCount.
        return (service == null) ? 0 : service.activeCount(mode);
    }

    @SuppressWarnings({ "unchecked" })
    public final int getFinishedCount(DownloadMode mode) {
        return (service == null) ? 0 : service.queuedCount(mode);
    }

    public final float getProgress(DownloadMode mode) {
        return (service == null) ? 0.0F : service.progress(mode);
    }
}
