/*
 * Downloads a URL straight to a given file, with no URL lookup step. run only acts when external
 * storage is mounted: it creates the parent folders, sanitises the file name, records the local
 * path on the base task and then runs the base download. In THUMBNAIL mode an existing file
 * completes the task at once with a "Thumbnail hit." message.
 */
package com.torletro.spark.download;

import android.os.Environment;
import android.util.Log;

import com.torletro.ads.MediaUriUtil;

import java.io.File;

public class FileDownloader extends BaseDownloadTask {

    private static final String TAG = FileDownloader.class.getSimpleName();

    private File targetFile;

    public FileDownloader(String url, File targetFile, DownloadType downloadType, DownloadMode type) {
        super(type);
        // The fetched URL and the task's identifying URL are the same string here.
        this.downloadUrl = this.url = url;
        this.downloadType = downloadType;
        this.targetFile = targetFile;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("FileDownloader: " + downloadUrl);

        // make sure sd card available
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // check target dir / target file and create directories if nessesary ...
            try {
                File targetDir = targetFile.getParentFile();
                targetDir.mkdirs();

                try {
                    String safeFileName = MediaUriUtil.toSafeName(targetFile.getName());
                    // This local variable shadows the field, so the field keeps the name as given
                    // while the recorded path uses the sanitised one.
                    File targetFile = new File(targetDir, safeFileName);
                    super.setLocalPath(targetFile.getPath());

                    if (getType() == DownloadMode.THUMBNAIL) {
                        if(targetFile.exists()) {
                            complete("Thumbnail hit.");
                            return;
                        }
                    }

                    super.run();
                } catch (Exception e) {
                    Log.e(TAG, "Download file failed", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Folder created failed", e);
            }
        }
    }
}
