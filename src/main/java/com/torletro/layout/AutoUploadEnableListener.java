/*
 * Click handler for the Enable button of the auto-upload reminder dialog, and the counterpart of
 * the decline handler. It turns photo and video auto-upload on for the stored user id and, when a
 * watcher exists for the owner's host, starts and resumes the auto-upload task. It then activates
 * the owner's current page again and hides the dialog.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.View;

import com.torletro.spark.upload.AutoUploadWatcher;
import com.torletro.wonton.CloudPreferences;
import com.torletro.widget.DialogController;

final class AutoUploadEnableListener implements View.OnClickListener {
	final ViewLayoutManager owner;
	final Context context;
	final int userId;
	final DialogController dialog;

    AutoUploadEnableListener(ViewLayoutManager owner, Context context, int userId, DialogController dialog) {
    	this.owner = owner;
    	this.context = context;
    	this.userId = userId;
    	this.dialog = dialog;
	}

	@Override
    public void onClick(View v) {
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        prefs.setAutoUploadPhotos(userId, true);
        prefs.setAutoUploadVideos(userId, true);

        // restart auto-upload task
        AutoUploadWatcher uploadProgress = AutoUploadWatcher.getInstance(owner.hufHost);
        if (null != uploadProgress) {
            uploadProgress.startAutoUpload();
            uploadProgress.resumeAutoUpload();
        }

        // currentController stays null until a page has been navigated to, so reactivation is
        // skipped in that case and the dialog still closes.
        if (null != owner.currentController) {
            owner.currentController.activate();
        }
        dialog.hideDialog();
    }
}
