package com.torletro.spark.cache;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.ads.BitmapUtil;
import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.spark.didl.ItemObject;
import com.torletro.spark.didl.Metadata;
import com.torletro.spark.loader.MediaItem;
import com.torletro.wonton.DeviceProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

/**
 * <p>
 * ThumbnailManager which is a thumbnail manager for local media files.
 * </p>
 * By using queue(s), a client can enqueue thumbnail generation task for any
 * local media. When a thumbnail is ready, a client should call
 * {@link #takeCompletedThumbnail(ContentResolver, String)} to obtain
 * the thumbnail.
 * <p>
 * You can call {@link #getThumbnail(ContentResolver, long, String, int)} for
 * general usages, or call {@link #getThumbnailPath(long, String, int)} to
 * look up an already cached thumbnail only.
 * </p>
 */
public class ThumbnailManager {
    static final String           TAG                   = ThumbnailManager.class.getSimpleName();

    /**
     * Both directories are built in init() with a trailing slash, so buildThumbnailPath can append
     * the file name directly; release() sets them back to null.
     */
    private static String         videoThumbnailDir     = null;
    private static String         imageThumbnailDir     = null;

    private static ExecutorService executor             = null;

    /**
     * Cache of media IDs whose thumbnail file is known to exist, so repeated lookups skip the disk
     * check. Guarded by videoLock and imageLock, and null until init() runs.
     */
    private static HashSet        videoIds              = null;
    private static HashSet        imageIds              = null;

    /**
     * Maps a queue name to a ConcurrentLinkedQueue of ThumbnailRequest objects. A queue is created
     * on first enqueue when createQueue was not called.
     */
    private static ConcurrentHashMap pendingQueues      = new ConcurrentHashMap();

    private static final Object   videoLock             = new Object();
    private static final Object   imageLock             = new Object();

    // True if memory has been freed and not yet reallocated.
    static final AtomicBoolean    uninitialized         = new AtomicBoolean(true);

    static BroadcastReceiver      mediaMountReceiver    = null;

    /**
     * On these device profiles, updateFastMode switches video thumbnails to ThumbnailUtils and
     * skips the MediaStore thumbnail lookup.
     */
    private final static DeviceProfile[] unsupportedStates     = {
        DeviceProfile.HTC_FLYER_P510E,
        DeviceProfile.HTC_FLYER_P512,
        DeviceProfile.HTC_SENSATION_Z710E,
        DeviceProfile.HTC_DESIRE_HD,
        DeviceProfile.HTC_SENSATION_XE,
	};

    private static boolean        fastMode              = false;

    /**
     * Create a pending queue.
     * 
     * @param queueName name of the queue
     */
    public static void createQueue(String queueName) {
        if (queueName != null)
        {
            ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
            // Replaces any existing queue of the same name, and the requests still pending in it
            // are dropped.
            pendingQueues.put(queueName, queue);
        }
    }

    /**
     * Remove a pending queue.
     * 
     * @param queueName name of the queue
     */
    public static void removeQueue(String queueName) {
        pendingQueues.remove(queueName);
    }

    /**
     * Enqueue a thumbnail generation task for the media file specified by
     * <code>mediaId</code>.
     * 
     * @param queueName name of the queue
     * @param mediaId ID of video or image
     * @param mediaType 2 for videos, 3 for images
     */
    public static void enqueueTask(String queueName, long mediaId, String filePath, int mediaType) {
        enqueueTaskWithSource(queueName,mediaId, filePath, null, mediaType);
    }

    /**
     * <p>Enqueue a thumbnail generation task for the media file specified by
     * <code>mediaId</code>.</p>
     * <p>This function is identical to enqueueTask() but has an additional String
     * type parameter that is used as the identifier of the resulting ItemObject
     * after resolving the thumbnail.
     * 
     * @param queueName name of the queue
     * @param mediaId ID of video or image
     * @param mediaType 2 for videos, 3 for images
     * @param fileKey identifier of the ItemObject in the result
     */
    public static void enqueueTaskWithSource(String queueName, long mediaId, String filePath, String fileKey, int mediaType) {
        if (queueName != null) {
            // The get-then-put pair is not atomic. Two concurrent first enqueues to the same name
            // can each create a queue, and one request is then lost.
            ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)pendingQueues.get(queueName);
            if (queue == null)
            {
                queue = new ConcurrentLinkedQueue();
                pendingQueues.put(queueName, queue);
            }

            queue.add(new ThumbnailRequest(mediaId, mediaType, filePath, fileKey));
        }
    }

    /**
     * <p>Enqueue a thumbnail generation task for the media file specified by
     * <code>mediaSpec</code>.</p>
     * <p>When the task is completed, a client should call takeCompletedThumbnail
     * to obtain an ItemObject containing the identifier of this MediaItem and
     * the resulting thumbnail path. The thumbnail path is also stored in the
     * MediaItem.</p>
     * 
     * @param queueName name of the queue
     * @param mediaSpec current MediaItem
     */
    public static void enqueueSpec(String queueName, MediaItem mediaSpec) {
        if (queueName != null) {
            ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)pendingQueues.get(queueName);
            if (queue == null) {
                queue = new ConcurrentLinkedQueue();
                pendingQueues.put(queueName, queue);
            }

            // The MediaItem is stored as the callback, and takeCompletedThumbnail writes the
            // resulting path into its albumArt field.
            queue.add(new ThumbnailRequest(mediaSpec.mediaKey, mediaSpec.type, mediaSpec.dataPath, mediaSpec));
        }
    }

    /**
     * <p>Gets the batch count for a pending queue.
     * 
     * @param queueName name of the queue
     * @param batchSize number of tasks in one batch
     * @return the batch count for a pending queue
     */
    public static int getBatchCount(String queueName, int batchSize) {
        if (batchSize <= 0)
        {
            return 0;
        }

        ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)pendingQueues.get(queueName);
        int count = queue != null ? queue.size() : 0;
        if (count <= 0)
        {
            return 0;
        }

        // Ceiling division, for example 25 tasks with a batch size of 10 gives 2 full batches plus
        // a remainder of 5, so 3 batches.
        int nBatches = count / batchSize;
        int remaining = count % batchSize;
        if (remaining > 0)
        {
            nBatches++;
        }

        return nBatches;
    }

    /**
     * <p>
     * Cancel the pending thumbnail generation task.
     * </p>
     * 
     * @param resolver a resolver to thumbnail database
     * @param queueName name of the queue
     */
    public static void cancelTasks(ContentResolver resolver, String queueName) {
        LogHelper.logMessage("d", TAG, "cancelThumbnailGenerationTask: " + queueName);
        ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)pendingQueues.get(queueName);

        if (queue == null)
            return;

        if (queue.size() == 0)
            return;

        ThumbnailRequest request = null;
        synchronized (queue)
        {
            // Only the head request is cancelled explicitly, because it is the one that may
            // currently be generating. The others are simply discarded by clear().
            request = (ThumbnailRequest)queue.peek();
            queue.clear();
        }

        if (request != null)
        {
            request.cancel();
            request.cancelThumbnail(resolver);
        }

        LogHelper.logMessage("d", TAG, "cancelThumbnailGenerationTask: " + queueName + " (done)");
    }

    public static ItemObject takeCompletedThumbnail(ContentResolver resolver, String queueName) {
        ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)pendingQueues.get(queueName);

        if (queue == null)
            return null;

        if (queue.size() == 0)
            return null;

        // Each call returns at most one finished item. Timed-out requests are sent back to the
        // tail and the loop moves on to the next head.
        while (!queue.isEmpty()) {
            String imagePath = null;

            ThumbnailRequest request = null;
            synchronized (queue) {
                request = (ThumbnailRequest)queue.peek();
            }

            if (request == null)
                return null;

            // This runs synchronously on the caller's thread and may block for as long as
            // generation takes.
            ThumbnailResult result = resolveThumbnail(resolver, request);

            // The request is removed only after it has been resolved, so a concurrent cancelTasks
            // can still peek and cancel the request in progress.
            queue.poll();
            if (result.path == null || result.path.length() == 0) {
                // Status 1: timeout
                if (result.status == 1) {
                    // Each timeout doubles the budget for the next attempt, for example 2000 ms,
                    // then 4000 ms, then 8000 ms. A cancelled request is not re-added.
                    request.timeoutMillis *= 2;
                    if (!request.isCanceled()) {
                        // Add to the end
                        queue.add(request);
                    }

                    continue;
                } else {
                    // Any failure other than a timeout still produces a result, with an empty
                    // albumArtURI.
                    result.path = "";
                }
            }

            String id = null;
            // The identifier is chosen in priority order: the explicit fileKey first, then the
            // MediaItem id, then the media ID.
            if (request.data != null) {
                id = request.data;
            } else if (request.callback != null) {
                id = String.valueOf(request.callback.id);
                request.callback.albumArt = result.path;
            } else {
                id = String.valueOf(request.id);
            }

            imagePath = result.path;
            Metadata metadata = new Metadata();
            metadata.putValue("albumArtURI", imagePath);
            return new ItemObject(id, "", metadata);
        }

        return null;
    }

    /**
     * Build a path to the thumbnail of a image or a video <code>media</code>.
     * 
     * @param id An unique ID to represent a video or a picture.
     * @param mediaPath A real path on filesystem to the video or the picture.
     * @param mediaType 2 for videos, 3 for images
     * @return a String path to the thumbnail
     */
    private static String buildThumbnailPath(long id, String mediaPath, int mediaType)
            throws FileNotFoundException {
        String path = null;
        if (mediaPath != null) {
            if (mediaType != 2 && mediaType != 3) {
                LogHelper.logMessage("e", TAG, "Requested type is not supported");
                return path;
            }

            File file = new File(mediaPath);
            if (!file.exists()) {
                throw new FileNotFoundException();
            }

            // The cache file name is the media ID followed by the CRC32 of the absolute path plus
            // the hex modify time. For example, ID 42 with a CRC of 1a2b3c4d becomes
            // "42_1a2b3c4d". When the source file is edited, the name changes, so a stale
            // thumbnail is never reused.
            CRC32 crc = new CRC32();
            crc.reset();
            String mediaModifyTime = Long.toHexString(file.lastModified());
            String mediaPathName = file.getAbsolutePath();

            try {
                byte[] bytes = (mediaPathName + mediaModifyTime).getBytes("UTF8");
                crc.update(bytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // UTF-8 is always supported on Android; the catch is only
                // required by the compiler.
                return path;
            }

            String crcId = Long.toHexString(crc.getValue());
            if (mediaType == 2) {
                path = videoThumbnailDir + String.valueOf(id) + "_" + crcId;
            } else if (mediaType == 3) {
                path = imageThumbnailDir + String.valueOf(id) + "_" + crcId;
            }
        }

        return path;
    }

    /**
     * Returns false both when the ID is absent and when the set has not been initialised yet.
     */
    private static boolean isInThumbnailSet(long id, int mediaType) {
        if (mediaType == 2)
        {
            synchronized (videoLock)
            {
                if (videoIds != null)
                {
                    return videoIds.contains(id);
                }
            }
        }
        else if (mediaType == 3)
        {
            synchronized (imageLock)
            {
                if (imageIds != null)
                {
                    return imageIds.contains(id);
                }
            }
        }

        return false;
    }

    private static void addToThumbnailSet(long id, int mediaType) {
        if (mediaType == 2)
        {
            synchronized (videoLock)
            {
                if (videoIds != null)
                {
                    videoIds.add(id);
                }
            }
        }
        else if (mediaType == 3)
        {
            synchronized (imageLock)
            {
                if (imageIds != null)
                {
                    imageIds.add(id);
                }
            }
        }
    }

    /**
     * Gets the thumbnail path of a image or a video <code>media</code>.
     * 
     * @param id An unique id to represent a video or a picture.
     * @param mediaPath A real path on filesystem to the video or the picture.
     * @param mediaType 2 for videos, 3 for images
     * @return a String path to the thumbnail
     */
    public static String getThumbnailPath(long id, String mediaPath, int mediaType)
            throws FileNotFoundException {
        // Throws FileNotFoundException when the media file itself is missing, but returns null
        // when only the thumbnail is not cached.
        String path = buildThumbnailPath(id, mediaPath, mediaType);
        if (path != null) {
            if (isInThumbnailSet(id, mediaType)) {
                return path;
            } else {
                if (MediaUriUtil.fileExists(path)) {
                    addToThumbnailSet(id, mediaType);
                    return path;
                }
            }
        }

        return null;
    }

    /**
     * Gets the thumbnail path of a image or a video <code>media</code>. The
     * thumbnail is generated if it is not cached yet.
     * 
     * @param resolver a resolver to (Video|Image) database
     * @param id The unique id of a video or a photo.
     * @param mediaPath A real path on filesystem to the video or the picture.
     * @param mediaType 2 for videos, 3 for images
     * @return the path to the thumbnail, or an empty string
     */
    public static String getThumbnail(ContentResolver resolver, long id, String mediaPath, int mediaType) {
        ThumbnailRequest request = new ThumbnailRequest(id, mediaType, mediaPath);
        ThumbnailResult result = resolveThumbnail(resolver, request);
        if (result.path == null) {
            result.path = "";
        }

        return result.path;
    }

    private static ThumbnailResult resolveThumbnail(ContentResolver resolver, ThumbnailRequest request) {
        ThumbnailResult result = new ThumbnailResult();
        result.path = "";
        result.status = 0;

        String path = null;
        // Requests built from a media ID alone have their file path filled in from MediaStore
        // here. The path may remain null, which then yields an empty result.
        if (request.name == null)
        {
            request.name = queryMediaPath(resolver, request.id, request.mediaType);
        }

        try {
            path = buildThumbnailPath(request.id, request.name, request.mediaType);
        } catch (FileNotFoundException e) {
            LogHelper.logError(TAG, e);
            result.path = "";
            return result;
        }

        if (path == null) {
            // Critical error, such as that the path to a media file is null
            result.path = "";
            return result;
        }

        if (isInThumbnailSet(request.id, request.mediaType)) {
            result.path = path;
            return result;
        }

        if (MediaUriUtil.fileExists(path)) {
            // Find in the expected URI of local cache
            addToThumbnailSet(request.id, request.mediaType);
            result.path = path;
            return result;
        }

        // Generate thumbnail here
        return generateThumbnail(resolver, request, path);
    }

    /**
     * <p>
     * Initializes the thumbnail manager by creating the thumbnail cache
     * directories and the sets of known thumbnails.
     * </p>
     * 
     * @param context A valid context
     * @return true if initialized successfully
     */
    public static synchronized boolean init(Context context) {
        // Safe to call repeatedly. The flag is cleared before any work is done, so a failed
        // attempt still counts as started for release(), and the next call runs the work again.
        // This is what allows MediaMountReceiver to retry.
        if (uninitialized.get() == false && executor != null) {
            return true;
        }

        uninitialized.set(false);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
            // If we can`t obtain media thumbnails from external storage,
            // listen for SD card insertion actions to re-attempt initialization
            LogHelper.logMessage("e", TAG, "External media is not mounted");
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // The media-mounted broadcast carries a file: URI, so without this data scheme the
            // filter would never match.
            filter.addDataScheme("file");

            if (null == mediaMountReceiver) {
                mediaMountReceiver = new MediaMountReceiver();
                context.registerReceiver(mediaMountReceiver, filter);
            }

            return false;
        } else {
            String path = MediaUriUtil.getExternalCacheDir(context);
            if (path == null) {
                LogHelper.logMessage("e", TAG, "Cannot obtain external cache dir");
                return false;
            }

            videoThumbnailDir = path + "/video_thumbnails/";
            imageThumbnailDir = path + "/image_thumbnails/";

            File externalCacheDir = new File(path);
            // mkdirs() returns false for a directory that already exists, so failure is reported
            // only when the directory is also absent.
            if (externalCacheDir.mkdirs() == false && externalCacheDir.exists() == false) {
                LogHelper.logMessage("e", TAG, "Failed to create " + path);
                return false;
            }

            File videoThumbnailDirFile = new File(videoThumbnailDir);
            if (videoThumbnailDirFile.mkdirs() == false && videoThumbnailDirFile.exists() == false) {
                LogHelper.logMessage("e", TAG, "Failed to create " + videoThumbnailDir);
                return false;
            }

            File imageThumbnailDirFile = new File(imageThumbnailDir);
            if (imageThumbnailDirFile.mkdirs() == false && imageThumbnailDirFile.exists() == false) {
                LogHelper.logMessage("e", TAG, "Failed to create " + imageThumbnailDir);
                return false;
            }

            ContentResolver videoThumbnailResolver = context.getContentResolver();
            synchronized (videoLock)
            {
                String columns[] = new String[] {
                    "COUNT(*)"
                };

                // Query total media count for the initial set capacity
                Cursor cursor = videoThumbnailResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns, null, null, null);
                // The COUNT(*) result sizes the set up front to avoid rehashing. 101 is used when
                // the query fails or reports zero.
                int count = (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) : 101;
                if (cursor != null)
                    cursor.close();

                videoIds = new HashSet(count > 0 ? count : 101);
            }

            ContentResolver imageThumbnailResolver = context.getContentResolver();
            synchronized (imageLock)
            {
                String columns[] = new String[] {
                    "COUNT(*)"
                };

                // Query total media count for the initial set capacity
                Cursor cursor = imageThumbnailResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns, null, null, null);
                int count = (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) : 101;
                if (cursor != null)
                    cursor.close();

                imageIds = new HashSet(count > 0 ? count : 101);
            }

            // Two threads are available for the GenerationTimer watchdogs, and each timer occupies
            // a thread for its full timeout. generateThumbnail relies on init() having set this
            // executor.
            executor = Executors.newFixedThreadPool(2);
            updateFastMode();
            return true;
        }
    }

    /**
     * <p>
     * Release internal memory by setting the variables to null and
     * unregistering the receiver of MEDIA_MOUNT action if the receiver exists.
     * </p>
     * 
     * @param context A valid context
     */
    public static synchronized void release(Context context) {
        videoThumbnailDir = null;
        imageThumbnailDir = null;

        // The receiver is registered only by init(), and init() runs only after the flag has been
        // cleared.
        if (uninitialized.get() == false) {
            if (mediaMountReceiver != null) {
                try {
                    context.unregisterReceiver(mediaMountReceiver);
                } catch (Exception ex) {
                    LogHelper.logMessage("e", TAG, ex.getMessage());
                }

                mediaMountReceiver = null;
            }
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        synchronized (videoLock)
        {
            if (videoIds != null) {
                videoIds.clear();
            }
        }

        synchronized (imageLock)
        {
            if (imageIds != null)
            {
                imageIds.clear();
            }
        }

        // This is set last, so a MediaMountReceiver firing during release still sees the manager
        // as initialised.
        uninitialized.set(true);
    }

    private static String queryMediaPath(ContentResolver resolver, long mediaId, int mediaType) {
        String path = null;
        String[] columns = new String[] {
                "_data"
        };

        String cond = "_id=?";
        String queryArgs[] = new String[] {
                String.valueOf(mediaId)
        };

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (mediaType == 3)
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor c = null;
        try {
            c = resolver.query(uri, columns, cond, queryArgs, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (c != null && c.moveToFirst())
        {
            path = c.getString(0);
        }

        if (c != null)
            c.close();
        return path;
    }

    /**
     * Generate a thumbnail for media
     * 
     * @param resolver a resolver to (Video|Image) database
     * @param request a ThumbnailRequest
     * @param filePath the cache path to save the thumbnail if possible
     * @return a ThumbnailResult which contains a thumbnail path or status flag
     */
    private static ThumbnailResult generateThumbnail(ContentResolver resolver, ThumbnailRequest request,
            String filePath) {
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        ThumbnailResult result = new ThumbnailResult();
        request.setState(RequestState.Generating);

        try {
            if (request.isCanceled()) {
                // Status 3: canceled
                result.status = 3;
            } else {
                // Throws InterruptedException on an interrupted thread, which is then reported as
                // a failure with status 2 before any work starts.
                Thread.sleep(1);
                // The watchdog races the blocking decode below. If it fires while the state is
                // still Generating, it sets status 1 and cancels the MediaStore request, so the
                // decode returns null.
                GenerationTimer timer = new GenerationTimer(request, result, resolver);
                executor.execute(timer);
                LogHelper.logMessage("d", TAG, "Generating thumbnail for " + request.toString());

                if (request.mediaType == 2) {
                    if (fastMode) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(request.name,
                                MediaStore.Images.Thumbnails.MINI_KIND);
                    } else {
                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, request.id,
                                MediaStore.Video.Thumbnails.MINI_KIND, null);
                    }
                } else if (request.mediaType == 3) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, request.id,
                            MediaStore.Images.Thumbnails.MINI_KIND, null);

                    // Fall back to decoding a scaled-down copy of the image file
                    if (bitmap == null) {
                        final int IMAGE_MAX_WIDTH = 512, IMAGE_MAX_HEIGHT = 384;
                        BitmapFactory.Options defaultOptions = new BitmapFactory.Options();
                        // The first pass reads only the dimensions, so a sample size can be chosen
                        // to keep the decoded bitmap near 512x384 rather than full size.
                        defaultOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(request.name, defaultOptions);
                        int sampleSize = BitmapUtil.calculateInSampleSize(defaultOptions, IMAGE_MAX_WIDTH,
                                IMAGE_MAX_HEIGHT);
                        defaultOptions.inJustDecodeBounds = false;
                        defaultOptions.inSampleSize = sampleSize;
                        bitmap = BitmapFactory.decodeFile(request.name, defaultOptions);
                    }
                }
            }

            if (bitmap == null) {
                // The request was cancelled while the blocking call was running, and the timer did
                // not mark it as a timeout.
                if (result.status == 0 && request.isCanceled()) {
                    result.status = 3;
                }

                switch (result.status)
                {
                    case 1: // timeout
                        LogHelper.logMessage("e", TAG, "Timeout to generate thumbnail for "
                                + request.toString() + " (" + request.timeoutMillis + " ms)");
                        break;

                    case 3: // canceled
                        LogHelper.logMessage("e", TAG, "Cancel generating thumbnail for "
                                + request.toString());
                        break;

                    default:
                        LogHelper.logMessage("e", TAG, "Error to generate thumbnail for "
                                + request.toString());
                        result.status = 2;
                        request.setState(RequestState.Failed);
                        break;
                }

                result.path = null;
                return result;
            }
            else
            {
                LogHelper.logMessage("d", TAG, "Finished generating thumbnail for " + request.toString());
                // Leaving the Generating state stops a later timer from reporting a timeout for
                // this request.
                request.setState(RequestState.Finished);
            }

            if (!fastMode)
            {
                // Query the MediaStore API to see if it provides its thumbnail
                result.path = queryThumbnailFromMediaStore(resolver, request.id, request.mediaType);
            }

            if (result.path == null && filePath != null && filePath.length() > 0) {
                fos = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                addToThumbnailSet(request.id, request.mediaType);
                result.path = filePath;
                result.status = 0;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result.path = null;
            result.status = 2;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result.path = null;
            result.status = 2;
        } catch (Exception e) {
            e.printStackTrace();
            result.path = null;
            result.status = 2;
        } finally {
            MediaUriUtil.closeQuietly(fos);
            if (bitmap != null)
            {
                // The bitmap is recycled on every path. The result carries only a file path, never
                // the bitmap.
                bitmap.recycle();
            }
        }

        return result;
    }

    private static String queryThumbnailFromMediaStore(ContentResolver resolver, long mediaId,
            int mediaType) {
        Cursor cursor = null;
        String[] columns = null;
        String selection = null;
        String[] args = null;

        String videoKey = "video_id";
        String imageKey = "image_id";

        Uri uri = null;

        if (mediaType == 2) {
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            columns = new String[] {
                    MediaStore.Video.Thumbnails._ID,
                    MediaStore.Video.Thumbnails.VIDEO_ID,
                    MediaStore.Video.Thumbnails.DATA
            };

            selection = videoKey + "=?";
            args = new String[] {
                String.valueOf(mediaId)
            };
        } else if (mediaType == 3) {
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            columns = new String[] {
                    MediaStore.Images.Thumbnails._ID,
                    MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.DATA
            };

            selection = imageKey + "=?";
            args = new String[] {
                String.valueOf(mediaId)
            };
        } else {
            return null;
        }

        try {
            cursor = resolver.query(uri, columns, selection, args, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        String thumbnailPath = null;
        if (cursor == null) {
            LogHelper.logMessage("e", TAG, "Unexpected null cursor for id=" + mediaId);
        } else if (cursor.moveToFirst() == false) {
            LogHelper.logMessage("e", TAG, "queryThumbnailFromMediaStore: No thumbnail for id="
                    + mediaId);
            cursor.close();
        } else {
            // The DATA column name is shared by the video and image thumbnail tables, so this
            // index serves both types.
            int index = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
            if (index < 0) {
                cursor.close();
            } else {
                thumbnailPath = cursor.getString(index);
                cursor.close();

                if (MediaUriUtil.fileExists(thumbnailPath) == false) {
                    LogHelper.logMessage("e", TAG,
                            "queryThumbnailFromMediaStore: thumbnail does not exist, id=" + mediaId
                                    + " file=" + thumbnailPath);
                    thumbnailPath = null;
                }
            }
        }

        return thumbnailPath;
    }

    /**
     * Remove/delete a thumbnail of a media specified by <code>mediaId</code>
     * 
     * @param resolver a resolver to the image database
     * @param mediaId id of a photo
     */
    public static void deleteThumbnail(ContentResolver resolver, long mediaId) {
        String mediaPath = queryMediaPath(resolver, mediaId, 3);
        try
        {
            // Remove file from local cache
            String thumbnailPath = null;
            // Throws when the photo file is gone, and in that case the MediaStore thumbnail and
            // the set entry are left in place.
            thumbnailPath = getThumbnailPath(mediaId, mediaPath, 3);
            deleteFile(thumbnailPath);

            // Remove the thumbnail file known to the media database
            thumbnailPath = queryThumbnailFromMediaStore(resolver, mediaId, 3);
            deleteFile(thumbnailPath);

            synchronized (imageLock)
            {
                if (imageIds != null)
                {
                    imageIds.remove(mediaId);
                }
            }
        } catch (FileNotFoundException e) {
            LogHelper.logMessage("e", TAG, "Path to media is not accessible: " + mediaPath);
        }
    }

    private static void deleteFile(String path) {
        if (path != null) {
            File cacheFile = new File(path);
            if (cacheFile.exists()) {
                LogHelper.logMessage("d", TAG, "Remove thumbnail: " + path);
                cacheFile.delete();
            }
        }
    }

    private static void updateFastMode() {
        // A null profile means fast mode is off. A known profile that is not in the list returns
        // without changing the current value.
        DeviceProfile state = DeviceProfile.getCurrent();
        if (state != null) {
            for (int i = 0, count = unsupportedStates.length; i < count; i++) {
                if (state == unsupportedStates[i]) {
                    fastMode = true;
                    return;
                }
            }

            return;
        }

        fastMode = false;
    }

    public static boolean isFastMode() {
        return fastMode;
    }
}
