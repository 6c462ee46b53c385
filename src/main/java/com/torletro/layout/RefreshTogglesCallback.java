/*
 * Sign-in check callback that reapplies the stored cloud toggles on success.
 */
package com.torletro.layout;

import com.torletro.callback.AsyncCallback;

final class RefreshTogglesCallback extends AsyncCallback
{

    /**
     * A failed check leaves the toggles and transfers as they are.
     */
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

    RefreshTogglesCallback(CloudSettingPage page)
    {
        outerPage = page;
    }
}
