/*
 * Video settings page where four radio buttons choose the resume video minimum duration. On
 * activation it reads the stored duration, posts a task that checks the matching button, and
 * attaches one listener per option that writes that option's value back to
 * VideoPositionPreferences.
 */
package com.torletro.layout;

import android.widget.RadioButton;

import com.torletro.huf4android.HufHost;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.VideoPositionPreferences;

public final class VideoSettingPage extends BasePage {
    
	/**
	 * The same host that is passed to the base class, kept in this page's own field.
	 */
	private HufHost host = null;
	
	public VideoSettingPage(HufHost host) {
		super(host, PageType.VideoSetting);
		this.host = host;
	}

    @Override
    public final void activate() {
        // back button leaves the page
        getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new VideoSettingBackListener(this));
        
    	// All four option listeners share this preferences object.
    	VideoPositionPreferences preference = VideoPositionPreferences.getInstance(host);
    	long duration = preference.getResumeVideoMinimumDuration();
    	// check the option that matches the stored duration
    	host.runOnUiThread(new RestoreResumeOptionTask(this, duration));
    	
    	((RadioButton)getRootView().findViewById(R.id.OptionNoSaveResume))
		.setOnCheckedChangeListener(new NoSaveResumeOptionListener(this, preference));
		((RadioButton)getRootView().findViewById(R.id.OptionOver5Minutes))
		.setOnCheckedChangeListener(new Over5MinutesOptionListener(this, preference));
		((RadioButton)getRootView().findViewById(R.id.OptionOver15Minutes))
		.setOnCheckedChangeListener(new Over15MinutesOptionListener(this, preference));
		((RadioButton)getRootView().findViewById(R.id.OptionOver30Minutes))
		.setOnCheckedChangeListener(new Over30MinutesOptionListener(this, preference));
    }

    @Override
    public final void deactivate() {
    }

    @Override
    public final int getBGDrawable() {
        // Uses the same body background as the cloud settings page.
        return R.drawable.medialocation_bg;
    }

}
