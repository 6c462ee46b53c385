/*
 * Radio-button listener that stores 300 as the resume video minimum duration when its option is
 * checked; RestoreResumeOptionTask maps 300 back to OptionOver5Minutes.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

final class Over5MinutesOptionListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // Only the checked state stores a value; an uncheck event is ignored.
        if(flag)
        {
            setting.setResumeVideoMinimumDuration(300L);
        }
    }

    final VideoSettingPage outerPage;
    final VideoPositionPreferences setting;

    Over5MinutesOptionListener(VideoSettingPage page, VideoPositionPreferences preferences)
    {
        outerPage = page;
        setting = preferences;
    }
}
