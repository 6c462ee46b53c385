package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.spark.upload.AutoUploadWatcher;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage

final class CloudSettingPage$8 extends AsyncCallback
{

	@Override
	public final void onSuccess(Object target)
	{
		setVideoAutoUpload(enabled);
	}

	/**
	 * A failed sign-in check stops video auto upload even when the user enabled it. The stored
	 * preference keeps the user's choice.
	 */
	@Override
	public final void onFailure(Object t)
	{
		setVideoAutoUpload(false);
	}

	final boolean enabled;
	final CloudSettingPage outerPage;
	final AutoUploadWatcher uploader;

	CloudSettingPage$8(CloudSettingPage cloudsettingpage, AutoUploadWatcher uploadmanager, boolean flag)
	{
		outerPage = cloudsettingpage;
		uploader = uploadmanager;
		enabled = flag;
	}

	private void setVideoAutoUpload(boolean enable) {
		if (enable)
			uploader.startVideoAutoUpload();
		else
			uploader.stopVideoAutoUpload();
	}
	
}
