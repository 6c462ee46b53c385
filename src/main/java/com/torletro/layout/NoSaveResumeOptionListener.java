/*
 * Radio-button listener that stores -1 as the resume video minimum duration when the no-save
 * option is checked.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

final class NoSaveResumeOptionListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // Only the checked state stores a value; an uncheck event is ignored.
        if(flag)
        {
            setting.setResumeVideoMinimumDuration(-1L);
        }
    }

    final VideoSettingPage outerPage;
    final VideoPositionPreferences setting;

    NoSaveResumeOptionListener(VideoSettingPage page, VideoPositionPreferences preferences)
    {
        outerPage = page;
        setting = preferences;
    }
}
