/*
 * Exposes the device's Android release string and SDK level to scripts, both captured once at
 * construction; release has nothing to free.
 */
package com.torletro.wonton;

import android.os.Build;

import com.torletro.jsbridge.JavaScriptBridge;

public final class DeviceVersionInfo implements JavaScriptBridge {
	private String releaseVersion = null;
	private int sdkVersion = 0;

	public DeviceVersionInfo() {
		releaseVersion = Build.VERSION.RELEASE;
		sdkVersion = Build.VERSION.SDK_INT;
	}

	public final String getVersionRelease() {
		return releaseVersion;
	}

	public final int getVersionSDK() {
		return sdkVersion;
	}

	@Override
	public void release() {
	}
}
