/*
 * Turns the result of a sign-in check into a signed-in flag, where success means signed in, and
 * hands the view update to the host's UI thread.
 */
package com.torletro.layout;

import com.torletro.callback.AsyncCallback;
import com.torletro.huf4android.HufHost;

final class SignInStateCallback extends AsyncCallback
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

    SignInStateCallback(CloudSettingPage page)
    {
        outerPage = page;
    }

    private void postSignInState(final boolean signIn)
    {
        HufHost.runOnUiThread(outerPage.mHufHost, new UpdateSignStateTask(this, signIn));
    }
}
