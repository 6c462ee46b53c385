/*
 * Cloud settings page with three toggles (auto-upload photos, auto-upload videos, use 3G data) and
 * a sign in/out button. Each toggle value is stored per user id in CloudPreferences. Flipping a
 * toggle saves the value and starts or stops the matching upload or download work. Sign-in state
 * is checked asynchronously through CloudManager.isSignedIn, and the callbacks either reapply the
 * toggles or update the sign button and account label on the UI thread.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.NetworkMediaBridge;
import com.torletro.mediacloud.CloudManager;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.AutoUploadWatcher;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.upload.UploadMode;
import com.torletro.wonton.CloudPreferences;

// Referenced classes of package com.torletro.layout:
//            BasePage

public class CloudSettingPage extends BasePage
{

    public CloudSettingPage(HufHost host)
    {
        super(host, PageType.CloudSetting);
        preferences = CloudPreferences.getInstance(host);
        cloudService = CloudManager.getInstance((Context) host);
        // When this first sign-in check succeeds, refreshToggles reapplies the stored values; a
        // failure changes nothing.
        cloudService.isSignedIn(true, new RefreshTogglesCallback(this));
    }

    @Override
    public void release()
    {
        super.release();
        if(cloudService != null)
        {
            cloudService.release();
            cloudService = null;
        }
    }

    @Override
    public void activate()
    {
        // A separate manager instance is taken only to read the user id and is released at once,
        // so the cloudService field is left alone.
        CloudManager cloudService = CloudManager.getInstance((Context) mHufHost);
        int userId = cloudService.getUserId();
        cloudService.release();
        bindToggle(R.id.AutoUploadPhotosEnable, R.id.textViewAutoUploadPhotosResult, preferences.isAutoUploadPhotos(userId));
        bindToggle(R.id.AutoUploadVideosEnable, R.id.textViewAutoUploadVideosResult, preferences.isAutoUploadVideos(userId));
        bindToggle(R.id.Use3GDataEnable, R.id.textViewUse3GDataResult, preferences.isUse3GDataPlan(userId));
		// getRootView is used here without a null check, so the page's view must already exist
		// when activate runs.
		getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new CloudSettingBackListener(this));
		
        // sign in/out handling 
        this.cloudService.isSignedIn(true, new SignInStateCallback(this));
    }

    @Override
    public void postConfigChanged()
    {
    }

    @Override
    public int getBGDrawable()
    {
        return R.drawable.medialocation_bg;
    }

    private void bindToggle(int switchId, int resultId, boolean initValue)
    {
        // The Enable/Disable label is set from the same boolean, so the button state and its text
        // start out matching.
        Button btn = (Button)getRootView().findViewById(switchId);
        btn.setSelected(initValue);
        btn.setOnClickListener(new ToggleSwitchListener(this, switchId, resultId));
		((TextView)getRootView().findViewById(resultId))
            .setText((initValue) ? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable));
    }

    protected final void refreshToggles()
    {
        // Each stored value goes back through applyToggle, which saves it again and starts or
        // stops the related transfers, in the order 3G data, photos, videos.
        int userId = cloudService.getUserId();
        applyToggle(R.id.Use3GDataEnable, preferences.isUse3GDataPlan(userId));
        applyToggle(R.id.AutoUploadPhotosEnable, preferences.isAutoUploadPhotos(userId));
        applyToggle(R.id.AutoUploadVideosEnable, preferences.isAutoUploadVideos(userId));
    }

	private void applyToggle(int buttonId, boolean enable) {
		AutoUploadWatcher uploader= AutoUploadWatcher.getInstance(mHufHost);
		// With no AutoUploadWatcher instance, no toggle is saved or acted on.
		if (uploader!=null) {
			CloudManager cm=CloudManager.getInstance((Context) mHufHost);
			int userId=cm.getUserId();
			cm.release();
			switch (buttonId) {
			case R.id.AutoUploadPhotosEnable:
				preferences.setAutoUploadPhotos(userId,enable);
				if (uploader!=null && cloudService!=null) {
					// Whether photo upload starts depends on the sign-in check: the callback uses
					// the requested value only on success and stops uploads on failure.
					cloudService.isSignedIn(true, new PhotoAutoUploadCallback(this, uploader, enable));
				}
				break;
			case R.id.AutoUploadVideosEnable:
				preferences.setAutoUploadVideos(userId,enable);
				if (uploader!=null && cloudService!=null) {
					cloudService.isSignedIn(true, new VideoAutoUploadCallback(this, uploader, enable));
				}
				break;
			case R.id.Use3GDataEnable:				
				preferences.setUse3GDataPlan(userId,enable);
				// Turning 3G on resumes auto downloads and starts auto uploads. Turning it off
				// pauses and stops them only when checkNetWork returns false; otherwise the
				// transfers keep running.
				if (enable) {
					DownloadManager downloadManager=DownloadManager.getInstance();
					downloadManager.resumeDownloads(DownloadMode.AUTO);
					downloadManager.release();
					UploadManager.getInstance(mHufHost).start(UploadMode.AUTO);
				}
				else if (!NetworkMediaBridge.checkNetWork(mHufHost)) {
					DownloadManager downloadManager=DownloadManager.getInstance();
					downloadManager.pauseDownloads(DownloadMode.AUTO);
					downloadManager.release();
					UploadManager.getInstance(mHufHost).stop(UploadMode.AUTO);
				}
				break;
			default:
				// Reached for any id other than the three toggle buttons.
				Log.e(TAG, "Unknown switch button type");
			}
		}
	}

    static void signOut(CloudSettingPage page)
    {
        // SignOutCallback runs the same cleanup whether sign-out succeeds or fails.
        page.cloudService.signOut(new SignOutCallback(page));
    }

    static void toggleSwitch(CloudSettingPage page, int buttonId, int resultId, boolean enable)
    {
        Button btn = (Button)page.getRootView().findViewById(buttonId);
        TextView resultView = (TextView)page.getRootView().findViewById(resultId);
        page.applyToggle(buttonId, enable);
        resultView.setText((enable) ? page.mHufHost.getResources().getString(R.string.Enable)
                : page.mHufHost.getResources().getString(R.string.Disable));
        btn.setSelected(enable);
    }

    static void updateSignState(CloudSettingPage page, boolean signedIn)
    {
        Resources resources = page.mHufHost.getResources();
        Button button = (Button)page.getRootView().findViewById(R.id.buttonSign);
        String strSign = resources.getString(R.string.SignIn);
        String strSignOut = resources.getString(R.string.SignOut);
        // The button text also holds the state: SignButtonListener compares it with the sign-out
        // label to choose between confirming sign-out and starting sign-in.
        if (signedIn)
            button.setText(strSignOut);
        else
            button.setText(strSign);
        button.setOnClickListener(new SignButtonListener(page, strSignOut, resources));

        TextView accountEmail = (TextView)page.getRootView().findViewById(R.id.Account_email);
        // The account label may be absent from the layout, so a missing view is skipped.
        if (accountEmail != null) {
            if (signedIn)
                accountEmail.setText(page.cloudService.getAccountName());
            else
                accountEmail.setText(resources.getString(R.string.not_sign_in));
        }
    }

    private static final String TAG=CloudSettingPage.class.getSimpleName();
    /**
     * Package-private so the sign and sign-out listeners can call it; release releases it and sets
     * it to null.
     */
    CloudManager cloudService;
    private CloudPreferences preferences;

}
