/*
 * Back-button listener for the video settings page that leaves the page through exitPage.
 */
package com.torletro.layout;

import android.view.View;

final class VideoSettingBackListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view)
    {
        outerPage.exitPage();
    }
    
    VideoSettingBackListener(VideoSettingPage page)
    {
        outerPage = page;
    }

    final VideoSettingPage outerPage;
}
