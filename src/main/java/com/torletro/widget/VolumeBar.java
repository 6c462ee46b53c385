/*
 * Ties a SeekBar to the music stream volume and switches the thumb icon between muted and normal.
 * The constructor sets the bar maximum to the stream maximum and turns user drags into a volume
 * fraction from 0 to 1, reported to VolumeListener. setVolume and refreshVolume move the bar from
 * code, and updateThumb reloads the drawable only when the chosen resource changes.
 */
package com.torletro.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

public final class VolumeBar {
	static String TAG = "VolumeBar";
	/**
	 * Read once at construction. refreshVolume resets the bar maximum but not this field, which
	 * still divides progress.
	 */
	final double maxVolume;
	private final VolumeListener listener;
	private final SeekBar seekBar;
	private final Activity activity;
	private Drawable thumbDrawable;

	private int muteThumbRes = R.drawable.player_seekbar_volume_thumb_mute;
	private int thumbRes = R.drawable.player_seekbar_volume_thumb;
	private int currentThumbRes = -1;
	private boolean soundOn = false;
	
	public VolumeBar(final Activity activity, View seekBar, VolumeListener listener) {
		this.activity = activity;
		this.maxVolume = ((AudioManager) this.activity.getSystemService(Activity.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.seekBar = (SeekBar) seekBar;
		this.listener = listener;

		this.seekBar.setMax((int) maxVolume);
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Only user changes are reported, so setProgress calls from code are not passed
				// on. With a maximum of 15, progress 5 gives 0.333, and progress 0 shows the mute
				// thumb.
				if( fromUser ) {
					Log.i(TAG, "onProgressChanged: " + progress);
					final float volume = (float)((double)progress / maxVolume);
					seekBar.setProgress(progress);
					updateThumb(volume <= 0.0f);
					if( VolumeBar.this.listener != null ) {
						VolumeBar.this.listener.onVolumeChanged(volume);
					}
				}
			}
			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
				if( VolumeBar.this.listener != null ) {
					VolumeBar.this.listener.onTrackingStarted();
				}
			}
			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
				if( VolumeBar.this.listener != null ) {
					VolumeBar.this.listener.onTrackingStopped();
				}
			}
		});
	}
	
	public final void setVolume(final int volume, final boolean mute) {
		updateThumb(mute);
		this.seekBar.setProgress(volume);
	}
	
	/**
	 * Returns the raw stream index, not a fraction.
	 */
	public final int refreshVolume() {
		final AudioManager audio = (AudioManager) this.activity.getSystemService(Activity.AUDIO_SERVICE);
		final int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		updateThumb(currentVolume == 0);
		seekBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekBar.setProgress(currentVolume);
		
		return currentVolume;
	}

	public final void updateThumb(boolean b) {
		final int thumbRes;
		if( b ) {
			thumbRes = this.muteThumbRes;
		} else {
			thumbRes = this.thumbRes;
		}
		// currentThumbRes starts at -1, so the first call always loads a drawable.
		if( currentThumbRes != thumbRes ) {
			currentThumbRes = thumbRes;
			thumbDrawable = this.activity.getResources().getDrawable(thumbRes);
			thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
			seekBar.setThumb(thumbDrawable);
		}
	}
	
	/**
	 * Returns false only in normal ringer mode; silent or vibrate give true.
	 */
	public final boolean isSoundOn() {
		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		int volumeMode = audio.getRingerMode();
		soundOn = true;
		if(volumeMode == AudioManager.RINGER_MODE_NORMAL) {
			soundOn = false;
		}
		 
		return soundOn;
	}
}
