package com.torletro.layout;

import com.torletro.callback.AsyncCallback;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage, BasePage

final class CloudSettingPage$1 extends AsyncCallback
{

    @Override
    public final void onFailure(Object target)
    {
    }

    @Override
    public final void onSuccess(Object target)
    {
        outerPage.refreshToggles();
    }

    final CloudSettingPage outerPage;

    CloudSettingPage$1(CloudSettingPage cloudsettingpage)
    {
        outerPage = cloudsettingpage;
    }
}
