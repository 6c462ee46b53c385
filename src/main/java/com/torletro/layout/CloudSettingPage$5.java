package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.huf4android.HufHost;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage, CloudSettingPage$5$1

final class CloudSettingPage$5 extends AsyncCallback
{

	@Override
	public final void onSuccess(Object target)
	{
		postSignInState(true);
	}

	@Override
	public final void onFailure(Object t)
	{
		postSignInState(false);
	}

    final CloudSettingPage outerPage;

    CloudSettingPage$5(CloudSettingPage cloudsettingpage)
    {
        outerPage = cloudsettingpage;
    }

    /**
     * Both outcomes are posted to the UI thread, because updateSignState changes views.
     */
    private void postSignInState(final boolean signIn)
    {
        HufHost.runOnUiThread(outerPage.mHufHost, new CloudSettingPage$5$1(this, signIn));
    }
}
