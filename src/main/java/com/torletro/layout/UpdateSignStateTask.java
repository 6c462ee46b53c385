/*
 * UI-thread task that sets the sign button text and account label on the page behind a
 * SignInStateCallback.
 */
package com.torletro.layout;

final class UpdateSignStateTask implements Runnable
{

	@Override
	public final void run()
	{
		CloudSettingPage.updateSignState(parentListener.outerPage, signIn);
	}

	final boolean signIn;
	final SignInStateCallback parentListener;

	UpdateSignStateTask(SignInStateCallback listener, boolean signedIn)
	{
		parentListener = listener;
		signIn = signedIn;
	}
}
