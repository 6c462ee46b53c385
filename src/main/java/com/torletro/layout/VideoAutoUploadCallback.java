/*
 * Sign-in check callback that starts video auto upload when the check succeeds and enabling was
 * requested, and stops it in every other case.
 */
package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.spark.upload.AutoUploadWatcher;

final class VideoAutoUploadCallback extends AsyncCallback
{

	@Override
	public final void onSuccess(Object target)
	{
		setVideoAutoUpload(enabled);
	}

	@Override
	public final void onFailure(Object t)
	{
		// A failed check stops video auto upload whatever value was requested, although the
		// preference has already been saved.
		setVideoAutoUpload(false);
	}

	final boolean enabled;
	final CloudSettingPage outerPage;
	final AutoUploadWatcher uploader;

	VideoAutoUploadCallback(CloudSettingPage page, AutoUploadWatcher manager, boolean enable)
	{
		outerPage = page;
		uploader = manager;
		enabled = enable;
	}

	private void setVideoAutoUpload(boolean enable) {
		if (enable)
			uploader.startVideoAutoUpload();
		else
			uploader.stopVideoAutoUpload();
	}
	
}
