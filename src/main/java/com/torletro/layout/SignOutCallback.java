/*
 * Cleanup run after a sign-out attempt: it leaves the settings page and cancels cloud transfers,
 * doing the same on success and on failure.
 */
package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.AutoUploadWatcher;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.upload.UploadMode;

final class SignOutCallback extends AsyncCallback
{

    @Override
    public final void onFailure(Object target)
    {
        clearCaches();
    }

    @Override
    public final void onSuccess(Object target)
    {
        clearCaches();
    }

    private void clearCaches()
    {
        // Once the page has been released, or when no layout manager is found, nothing is cleaned
        // up, including the transfers.
        if(outerPage.mHufHost != null)
        {
            ViewLayoutManager mgr = outerPage.getLayoutManager();
            if(mgr != null)
            {
                mgr.popView(null);
                DownloadManager downloadManager = DownloadManager.getInstance();
                if(downloadManager != null)
                {
                    // Both manual and automatic cloud downloads are cancelled before the download
                    // manager is released.
                    downloadManager.cancelCloudTasks(DownloadMode.MANUAL);
                    downloadManager.cancelCloudTasks(DownloadMode.AUTO);
                    downloadManager.release();
                }
                AutoUploadWatcher uploader = AutoUploadWatcher.getInstance(outerPage.mHufHost);
                if(uploader != null)
                {
                    // Photo and video auto upload are stopped first, then manual and automatic
                    // uploads are cancelled.
                    uploader.stopPhotoAutoUpload();
                    uploader.stopVideoAutoUpload();
                }
                UploadManager uploader2 = UploadManager.getInstance(outerPage.mHufHost);
                if(uploader2 != null)
                {
                    uploader2.cancel(UploadMode.MANUAL);
                    uploader2.cancel(UploadMode.AUTO);
                }
            }
        }
    }

    final CloudSettingPage outerPage;

    SignOutCallback(CloudSettingPage page)
    {
        outerPage = page;
    }
}
