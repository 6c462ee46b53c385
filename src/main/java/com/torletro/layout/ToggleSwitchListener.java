/*
 * Click listener for a cloud settings toggle that flips its setting.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.Button;

final class ToggleSwitchListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View view)
    {
    	// The new value is the inverse of the button's selected state. For example, a selected
    	// button yields false and turns the setting off.
    	CloudSettingPage.toggleSwitch(outerPage, buttonId, labelId, !((Button)view).isSelected());
    }

    final int buttonId;
    final CloudSettingPage outerPage;
    final int labelId;

    ToggleSwitchListener(CloudSettingPage page, int switchId, int resultId)
    {
        outerPage = page;
        buttonId = switchId;
        labelId = resultId;
    }
}
