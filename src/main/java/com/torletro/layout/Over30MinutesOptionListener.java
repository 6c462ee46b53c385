/*
 * Radio-button listener that stores 1800 as the resume video minimum duration when its option is
 * checked; RestoreResumeOptionTask maps 1800 back to OptionOver30Minutes.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

final class Over30MinutesOptionListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // Only the checked state stores a value; an uncheck event is ignored.
        if(flag)
        {
            setting.setResumeVideoMinimumDuration(1800L);
        }
    }

    final VideoSettingPage outerPage;
    final VideoPositionPreferences setting;

    Over30MinutesOptionListener(VideoSettingPage page, VideoPositionPreferences preferences)
    {
        outerPage = page;
        setting = preferences;
    }
}
