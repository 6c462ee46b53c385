/*
 * Runnable that checks the radio button matching a stored resume duration value.
 */
package com.torletro.layout;

import android.widget.RadioButton;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

final class RestoreResumeOptionTask
    implements java.lang.Runnable
{

    /**
     * Checking a button after its listener is attached also fires that listener, which stores the
     * same value again.
     */
    @Override
    public final void run()
    {
        // Any negative value selects the no-save option, for example the -1 stored by
        // NoSaveResumeOptionListener.
        if(duration < 0L)
        {
	        RadioButton button = ((RadioButton)outerPage.getRootView().findViewById(R.id.OptionNoSaveResume));
	        // A missing button is skipped rather than causing a failure.
	        if(button != null)
	        	button.setChecked(true);
        }
        else 
        	if(duration == 300L)
        	{
        		RadioButton button = ((RadioButton)outerPage.getRootView().findViewById(R.id.OptionOver5Minutes));
        		if(button != null)
        			button.setChecked(true);
        	}
        	else 
            	if(duration == 900L)
            	{
            		RadioButton button = ((RadioButton)outerPage.getRootView().findViewById(R.id.OptionOver15Minutes));
            		if(button != null)
            			button.setChecked(true);
            	}
            	else 
                	if(duration == 1800L)
                	{
                		RadioButton button = ((RadioButton)outerPage.getRootView().findViewById(R.id.OptionOver30Minutes));
                		if(button != null)
                			button.setChecked(true);
                	}
    }

    final long duration;
    final VideoSettingPage outerPage;

    RestoreResumeOptionTask(VideoSettingPage page, long storedDuration)
    {
        outerPage = page;
        duration = storedDuration;
    }
}
