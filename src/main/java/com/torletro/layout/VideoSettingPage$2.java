package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.wonton.VideoPositionPreferences;

// Referenced classes of package com.torletro.layout:
//            VideoSettingPage

final class VideoSettingPage$2
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    /**
     * This fires on uncheck as well as check. Only the newly checked option writes, so unchecking
     * the old one stores nothing.
     */
    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(flag)
        {
            // -1 is the no-save value. The restore runnable maps any negative duration back to
            // this option.
            setting.setResumeVideoMinimumDuration(-1L);
        }
    }

    final VideoSettingPage outerPage;
    final VideoPositionPreferences setting;

    VideoSettingPage$2(VideoSettingPage videosettingpage, VideoPositionPreferences videopositionpreferences)
    {
        outerPage = videosettingpage;
        setting = videopositionpreferences;
    }
}
