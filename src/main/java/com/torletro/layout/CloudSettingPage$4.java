package com.torletro.layout;

import android.view.View;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage, BasePage

final class CloudSettingPage$4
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

    final CloudSettingPage outerPage;

    CloudSettingPage$4(CloudSettingPage cloudsettingpage)
    {
        outerPage = cloudsettingpage;
    }
}
