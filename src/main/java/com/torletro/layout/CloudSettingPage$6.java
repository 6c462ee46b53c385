package com.torletro.layout;

import android.view.View;
import android.widget.Button;

// Referenced classes of package com.torletro.layout:
//            CloudSettingPage

final class CloudSettingPage$6
    implements android.view.View.OnClickListener
{

    /**
     * The new value is the inverse of the button's current selected state. toggleSwitch stores it
     * and then sets the button to match.
     */
    @Override
    public final void onClick(View view)
    {
    	CloudSettingPage.toggleSwitch(outerPage, buttonId, labelId, !((Button)view).isSelected());
    }

    final int buttonId;
    final CloudSettingPage outerPage;
    final int labelId;

    CloudSettingPage$6(CloudSettingPage cloudsettingpage, int i, int i1)
    {
        outerPage = cloudsettingpage;
        buttonId = i;
        labelId = i1;
    }
}
