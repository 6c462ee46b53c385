/*
 * Back-button listener for the cloud settings page that leaves the page through exitPage.
 */
package com.torletro.layout;

import android.view.View;

final class CloudSettingBackListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        outerPage.exitPage();
    }

    final CloudSettingPage outerPage;

    CloudSettingBackListener(CloudSettingPage page)
    {
        outerPage = page;
    }
}
