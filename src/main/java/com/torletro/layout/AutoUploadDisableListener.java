/*
 * Click handler for the decline button of the auto-upload reminder dialog. It turns off photo and
 * video auto-upload for the user id it was built with. It then stops and cancels any auto-upload
 * work through the watcher for the owner's host, and hides the dialog it was given.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.View;

import com.torletro.spark.upload.AutoUploadWatcher;
import com.torletro.wonton.CloudPreferences;
import com.torletro.widget.DialogController;

final class AutoUploadDisableListener implements View.OnClickListener {
	final ViewLayoutManager owner;
	final Context context;
	final int userId;
	final DialogController dialog;

    AutoUploadDisableListener(ViewLayoutManager owner, Context context, int userId, DialogController dialog) {
    	this.owner = owner;
    	this.context = context;
    	this.userId = userId;
    	this.dialog = dialog;
	}

	@Override
    public void onClick(View v) {
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        prefs.setAutoUploadPhotos(userId, false);
        prefs.setAutoUploadVideos(userId, false);

        // stop auto-upload task if needed
        AutoUploadWatcher uploadManager = AutoUploadWatcher.getInstance(owner.hufHost);
        // The watcher lookup may return null; in that case only the preferences change, and the
        // dialog is still hidden.
        if (null != uploadManager) {
            uploadManager.stopAutoUpload();
            uploadManager.cancelAutoUpload();
        }

        dialog.hideDialog();
    }
}
