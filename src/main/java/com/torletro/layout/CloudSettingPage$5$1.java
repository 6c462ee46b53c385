package com.torletro.layout;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage, CloudSettingPage$5

final class CloudSettingPage$5$1 implements Runnable
{

	/**
	 * A failed sign-in check counts as signed out, so the button then offers sign-in.
	 */
	@Override
	public final void run()
	{
		CloudSettingPage.updateSignState(parentListener.outerPage, signIn);
	}

	final boolean signIn;
	final CloudSettingPage$5 parentListener;

	CloudSettingPage$5$1(CloudSettingPage$5 listener, boolean flag)
	{
		parentListener = listener;
		signIn = flag;
	}
}
