/*
 * Radio-button listener that stores 900 as the resume video minimum duration when its option is
 * checked; RestoreResumeOptionTask maps 900 back to OptionOver15Minutes.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

final class Over15MinutesOptionListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // Only the checked state stores a value; an uncheck event is ignored.
        if(flag)
        {
            setting.setResumeVideoMinimumDuration(900L);
        }
    }

    final VideoSettingPage outerPage;
    final VideoPositionPreferences setting;

    Over15MinutesOptionListener(VideoSettingPage page, VideoPositionPreferences preferences)
    {
        outerPage = page;
        setting = preferences;
    }
}
