/*
 * Trims a thumbnail precache folder and fetches thumbnails for a queue of cloud paths one at a
 * time. enqueue replaces the queue, cancelling downloads for the old entries, stamps the batch in
 * queuedAt and calls checkCacheFolderSize, which deletes files past the size limit and then starts
 * a metadata lookup for the entry at pendingIndex. Each metadata or download outcome releases its
 * manager and, if its stamp still matches queuedAt, advances pendingIndex and calls
 * checkCacheFolderSize again, so the folder is re-trimmed before each item.
 */
package com.torletro.cache;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.AsyncCallback;
import com.torletro.callback.DownloadListener;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.FileItem;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

final class ThumbnailCache {
    Context context = null;
    /**
     * Entries are set to null once their fetch has started; pendingIndex is the next entry to
     * start and queuedAt identifies the current batch.
     */
    private ArrayList<String> pendingPaths = new ArrayList<String>();
    int pendingIndex = 0;
    long queuedAt = 0;
    // newest modified file first, so the oldest files are the ones trimmed
    private Comparator fileOrder = new Comparator()
    {
        @Override
        public final int compare(Object first, Object second)
        {
            long firstModified = ((File) first).lastModified();
            long secondModified = ((File) second).lastModified();
            if(firstModified < secondModified)
                return 1;
            return firstModified <= secondModified ? 0 : -1;
        }

    }
;

    /* default */ ThumbnailCache(Context context)
    {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        pendingIndex = 0;
    }

    final synchronized void checkCacheFolderSize()
    {
        File files[] = (new File(CloudCacheManager.getPrecacheFolder(context))).listFiles();
        if(files != null)
        {
            Log.v(CloudCacheManager.TAG, "File order : checkCacheFolderSize begin");
            // With this order the running total covers the newest files first.
            Arrays.sort(files, fileOrder);
            long totalSize = 0L;
            for(File file : files)
            {
                // Directories are neither counted nor deleted.
                if(file.isFile())
                {
                    try
                    {
                        // files past the newest 500 MB are deleted
                        if(totalSize >= 524288000L)
                        {
                            Log.v(CloudCacheManager.TAG, "delete cache: " + file.lastModified() + ", " + file.getPath());
                            file.delete();
                        }
                        else
                        {
                            // The limit is checked before adding, so the kept total can pass it:
                            // files of 300 MB then 250 MB are both kept at 550 MB and every later
                            // file is deleted.
                            totalSize += file.length();
                        }
                    }
                    catch(Exception exception)
                    {
                        Log.d(CloudCacheManager.TAG, "[checkCacheFolderSize] delete file exceptoin : " + exception);
                    }
                }
            }
            Log.v(CloudCacheManager.TAG, "File order : checkCacheFolderSize end");
        }
        // fetch the next pending thumbnail
        if(pendingPaths.size() > 0 && pendingIndex < pendingPaths.size())
        {
            String filePath = pendingPaths.get(pendingIndex);
            // A null entry starts nothing and leaves pendingIndex where it is.
            if(filePath != null)
            {
                final int index = pendingIndex;
                final long queued = queuedAt;
                // Nulling the slot keeps a repeat call, made before this fetch's callback advances
                // pendingIndex, from starting the same path twice.
                pendingPaths.set(index, null);
                final CloudManager cloudManager = CloudManager.getInstance(context);
                cloudManager.getMetadata(filePath, new AsyncCallback() {

                    @Override
                    public final void onError(Object obj)
                    {
                        // Each getInstance here is matched by a release in the callback that ends
                        // the step.
                        cloudManager.release();
                        // On error the queue still moves on, as long as this batch is current.
                        if(queued == queuedAt)
                        {
                            pendingIndex++;
                            checkCacheFolderSize();
                        }
                    }

                    @Override
                    public final void onComplete(Object obj)
                    {
                        FileItem item = (FileItem)obj;
                        cloudManager.release();
                        Log.d(CloudCacheManager.TAG, "Download data.getPath() = " + item.getPath());
                        File file = CloudCacheManager.getMediaFile(ThumbnailCache.this.context, item);
                        // A thumbnail already on disk is not downloaded again; the queue moves
                        // straight to the next entry.
                        if(file.exists())
                        {
                            Log.d(CloudCacheManager.TAG, "targetFile.exists()");
                            if(queued == queuedAt)
                            {
                                pendingIndex++;
                                checkCacheFolderSize();
                            }
                        }
                        else
                        {
                            Log.d(CloudCacheManager.TAG, "Download !targetFile.exists() = ");
                            final DownloadManager downloadManager = DownloadManager.getInstance();
                            downloadManager.downloadCloudFile(item, file, DownloadMode.THUMBNAIL, null, new DownloadListener() {

                                @Override
                                public final void onError(Object obj)
                                {
                                    onFinished();
                                }

                                @Override
                                public final void onComplete(Object obj)
                                {
                                    DownloadResult result = (DownloadResult)obj;
                                    Log.d(CloudCacheManager.TAG, "download complete: filePath:" + result.path + "; statusCode: " + result.statusCode + "; status: " + result.status);
                                    onFinished();
                                }

                                @Override
                                public final void onProgress(Object obj)
                                {
                                }

                                // Shared by both outcomes, so a failed download advances the queue
                                // just like a successful one.
                                private void onFinished()
                                {
                                    downloadManager.release();
                                    if(queued == queuedAt)
                                    {
                                        pendingIndex++;
                                        checkCacheFolderSize();
                                    }
                                }

                            });
                        }
                    }
                });
            }
        }
    }

    final synchronized void enqueue(String paths[])
    {
        // The queue is replaced, not appended to; a null or empty array only clears it and skips
        // the trim.
        clearPending();
        if(paths != null && paths.length > 0)
        {
            for(String path : paths)
            {
                pendingPaths.add(path);
            }

            // Example: after enqueue {a, b} then enqueue {c}, callbacks still running for a carry
            // the old stamp and leave the new queue alone.
            queuedAt = System.currentTimeMillis();
            checkCacheFolderSize();
        }
    }

    final synchronized void clearPending()
    {
        pendingIndex = 0;
        if(pendingPaths.size() > 0)
        {
            DownloadManager downloadManager = DownloadManager.getInstance();
            for(String path : pendingPaths)
            {
                downloadManager.cancelDownload(path);
            }

            downloadManager.release();
            pendingPaths.clear();
        }
    }
}
