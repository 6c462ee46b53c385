package com.torletro.cache;

import android.content.Context;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;
import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadType;
import com.torletro.spark.download.DownloadMode;

import java.io.File;

/**
 * The local cache of cloud files and thumbnails. A cloud path maps to one file in the precache
 * folder (named by a key of the path, keeping its extension); ThumbnailCache keeps that folder
 * under its size cap and fetches thumbnails queued here. Instances are reference counted.
 */
public final class CloudCacheManager {
    public static final String TAG = CloudCacheManager.class.getSimpleName();
    static final String CLOUD_PREFIX = "http-cld://";

    /**
     * instance and referenceCount are guarded by the class lock, both in get and in release.
     */
    private static CloudCacheManager instance = null;
    private static int referenceCount = 0;

    final Context context;
    final ThumbnailCache thumbnailCache;

    private CloudCacheManager(Context context) {
        // Keeps the application context, so the shared instance does not hold a caller's Activity.
        this.context = context.getApplicationContext();
        this.thumbnailCache = new ThumbnailCache(this.context);
    }

    /**
     * Each call must be paired with release(). The context is used only when a new instance is
     * made.
     */
    public static synchronized CloudCacheManager get(Context context) {
        if (instance == null)
            instance = new CloudCacheManager(context);
        ++referenceCount;
        return instance;
    }

    public final void release() {
        synchronized (CloudCacheManager.class) {
            // Extra releases clamp the count at 0. Once it reaches 0, pending thumbnails are
            // dropped and the next get() builds a new instance.
            if (--referenceCount <= 0) {
                referenceCount = 0;
                thumbnailCache.clearPending();
                instance = null;
            }
        }
    }

    public static String getPrecacheFolder(Context context) {
        File dir = new File(MediaUriUtil.getExternalCacheDir(context), "cloud");
        // Called on every lookup, and the mkdirs result is not checked.
        dir.mkdirs();
        return dir.getPath();
    }

    /** The cache file of a cloud path. */
    static File getCacheFile(Context context, String cloudPath) {
        String name = MediaUriUtil.getFileName(cloudPath);
        String key = MediaUriUtil.makeKey(new String[] { cloudPath });
        // A name without a dot gets the bare key. "song.mp3" gets the key followed by the
        // extension from getExtension.
        if (name != null && name.indexOf('.') >= 0)
            key += "." + MediaUriUtil.getExtension(name);
        return new File(getPrecacheFolder(context), key);
    }

    public static File getMediaFile(Context context, FileItem item) {
        return getCacheFile(context, item.getPath());
    }

    /** The cache file of a thumbnail's cloud path, so a thumbnail made for upload is already cached. */
    public static File getCacheThumbnailFile(Context context, String thumbPath) {
        return getCacheFile(context, thumbPath);
    }

    /** The cached mosaic cover of a music playlist, keyed by the thumbnails it is made of. */
    public static File getPlaylistCacheThumbnailFile(Context context, String sourcePaths) {
        File dir = new File(getPrecacheFolder(context), "playlist");
        dir.mkdirs();
        // The whole string is keyed, so the same thumbnails joined in another order form another
        // key input.
        return new File(dir, MediaUriUtil.makeKey(new String[] { sourcePaths }) + ".jpg");
    }

    public static void deleteCacheFile(Context context, FileItem item) {
        File file = getMediaFile(context, item);
        // A missing file is not an error, and a failed delete is only logged.
        if (file.exists() && !file.delete())
            Log.w(TAG, "Cannot delete cache file " + file.getPath());
    }

    /**
     * The local URL of a cached cloud file, or null when it is not cached.
     */
    public static String getUrl(Context context, String accountId, String path) {
        // Without an accountId this gives null even when the file is cached.
        if (accountId == null || accountId.isEmpty() || path == null)
            return null;
        File file = getCacheFile(context, path.startsWith(CLOUD_PREFIX) ? path.substring(CLOUD_PREFIX.length()) : path);
        return file.exists() ? file.getPath() : null;
    }

    /**
     * Gives the cached file of a resource URL. A cloud thumbnail ("http-cld://path") that is not
     * cached yet is queued for ThumbnailCache and gives null; any other URL is downloaded into the
     * cache and given once done.
     */
    public final void getCacheFile(String url, DownloadType type, final AsyncCallback callback) {
        // url must be non-null.
        boolean cloud = url.startsWith(CLOUD_PREFIX);
        final File file = getCacheFile(context, cloud ? url.substring(CLOUD_PREFIX.length()) : url);
        if (file.exists()) {
            // In the cached and queued cases the callback runs synchronously on the caller's
            // thread.
            callback.onResult(file);
        } else if (cloud) {
            thumbnailCache.enqueue(new String[] { url.substring(CLOUD_PREFIX.length()) });
            // null here means queued. The caller must ask again once ThumbnailCache has fetched
            // it.
            callback.onResult(null);
        } else {
            final DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.downloadFile(url, file, type, DownloadMode.THUMBNAIL, new DownloadListener() {
                @Override
                public void onResult(Object result) {
                    // Every getInstance() is matched by release() on both outcomes.
                    downloadManager.release();
                    // A download that reports success but leaves no file gives null.
                    callback.onResult(file.exists() ? file : null);
                }

                @Override
                public void onError(Object error) {
                    downloadManager.release();
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Gives the cached copy of a cloud video, downloading it into the cache first when needed.
     */
    public final void getCloudVideoCacheFile(FileItem item, final DownloadListener listener) {
        final File file = getMediaFile(context, item);
        // File size is the only completeness check. A partial or stale file of another size is
        // downloaded again.
        if (file.exists() && file.length() == item.getSize()) {
            listener.onResult(file);
            return;
        }
        final DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.downloadCloudFile(item, file, DownloadMode.MANUAL, null, new DownloadListener() {
            @Override
            public void onResult(Object result) {
                downloadManager.release();
                // The download result object is ignored, and the cache file is passed instead.
                listener.onResult(file);
            }

            @Override
            public void onError(Object error) {
                downloadManager.release();
                listener.onError(error);
            }

            @Override
            public void onProgress(Object progress) {
                listener.onProgress(progress);
            }
        });
    }
}
