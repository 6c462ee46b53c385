/*
 * Checks that external storage is mounted, creates the destination's parent folder, then sets the
 * local path to that folder plus the name returned by MediaUriUtil.encodeFileName and hands off to
 * the base task's run. A thumbnail whose local file already exists is completed without
 * downloading.
 */
package com.torletro.spark.download;

import static com.torletro.spark.download.DownloadMode.THUMBNAIL;

import android.os.Environment;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;

import java.io.File;

public class FileDownloadTask extends BaseDownloadTask {
    private static final String TAG = FileDownloadTask.class.getSimpleName();
    private File file;
    public FileDownloadTask(String url, boolean resume, int sequence, File file,  DownloadType type, DownloadMode mode) {
        super(mode);
        super.setResumable(resume);
        this.sequence = sequence;
        this.url = url;
        this.requestKey = url;
        this.downloadType = type;
        this.file = file;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("FileDownloader: " + url);

        String state = Environment.getExternalStorageState();
        // Without mounted storage, run returns without downloading or calling complete.
        if (!state.equals(Environment.MEDIA_MOUNTED))
            return;
        try {
            File downloadFolder = file.getParentFile();
            downloadFolder.mkdirs();
            try {
                String decodedFileName = MediaUriUtil.encodeFileName(file.getName());
                File localFile = new File(downloadFolder, decodedFileName);
                super.setLocalPath(localFile.getPath());
                // Any mode other than THUMBNAIL downloads even when the local file already exists;
                // only a thumbnail already on disk skips to complete.
                if (getType() != THUMBNAIL || !localFile.exists()) {
                    super.run();
                } else {
                    complete("Thumbnail hit.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Download file failed", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Folder created failed", e);
        }
    }

}
