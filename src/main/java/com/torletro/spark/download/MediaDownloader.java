/*
 * Downloads a cloud media item: run first asks the cloud service for a download URL for the item's
 * path, then checks for a stop request and mounted storage, prepares the target folder and safe
 * file name, and hands off to the base task's download. Early exits report through fail with a
 * reason string, except when folder creation throws a SecurityException, which is only logged. A
 * local file whose length equals the item's positive reported size completes the task without
 * downloading.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;
import com.torletro.mediacloud.model.FileItem;

import java.io.File;

public class MediaDownloader extends BaseDownloadTask {
    private static final String TAG = MediaDownloader.class.getSimpleName();

    private String fileName;
    private String folderPath;
    private Context context;

    private FileItem mediaItem;

    public MediaDownloader(Context context, FileItem mediaItem, File targetFile, DownloadMode type) {
        super(type);
        this.context = context;
        fileName = targetFile.getName();
        folderPath = targetFile.getParent();
        // url identifies the task by its cloud path; downloadUrl is filled in later by run.
        this.url = mediaItem.getPath();
        this.mediaItem = mediaItem;
    }

    @Override
    public void run() {

        try {
            this.downloadUrl = DownloadUtils.requestDownloadUrl(context, mediaItem.getPath());
        } catch (Exception e) {
            // Only non-retriable errors set errorState; both cases still fail the task and stop.
            if (DownloadUtils.isRetriableException(e)) {
                // Do nothing here, since this exception is retriable
            } else {
                this.errorState = 3;
            }
            fail(-101, "Request download url failed");
            return;
        }

        // stopped while requesting the download url, skip download step.
        if (this.stopped.get())
        {
            fail(-100, "Stop downloading");
            return;
        }

        Thread.currentThread().setName("MediaDownloader: " + downloadUrl);

        // make sure sd card available
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            fail(-101, "External storage not mount");
            return;
        }

        // check target dir / target file and create directories if nessesary ...
        File targetDir = new File(folderPath);
        try {
            targetDir.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "Folder created failed", e);
            return;
        }

        fileName = MediaUriUtil.toSafeName(fileName);

        try {
            File targetFile = new File(targetDir, fileName);
            // A reported size of zero or less never matches, so the skip never happens then; with
            // size 2048 and a 2048-byte local file the download is skipped.
            if (targetFile.exists() && mediaItem.getSize() > 0 && targetFile.length() == mediaItem.getSize()) {
                setLocalPath(targetFile.getPath());
                complete("Skip download because file exists in local with the same size.");
                return;
            }
            super.setLocalPath(targetFile.getPath());
            super.run();
        } catch (Exception e) {
            Log.e(TAG, "Download from CLD failed", e);
        }
    }
}
