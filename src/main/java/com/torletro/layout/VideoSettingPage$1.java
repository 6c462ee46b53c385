package com.torletro.layout;

import android.view.View;

// Referenced classes of package com.torletro.layout:
//            VideoSettingPage, BasePage

final class VideoSettingPage$1
    implements android.view.View.OnClickListener
{

    /**
     * The back button leaves the page; exitPage pops it through the layout manager.
     */
    @Override
    public final void onClick(View view)
    {
        outerPage.exitPage();
    }
    
    VideoSettingPage$1(VideoSettingPage videosettingpage)
    {
        outerPage = videosettingpage;
    }

    final VideoSettingPage outerPage;
}
