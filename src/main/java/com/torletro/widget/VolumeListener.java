/*
 * Callbacks from VolumeBar for drag start, a user-set volume fraction, and drag end.
 */
package com.torletro.widget;

public interface VolumeListener {
	void onTrackingStarted();
	void onVolumeChanged(float volumeValue);
	void onTrackingStopped();
}
