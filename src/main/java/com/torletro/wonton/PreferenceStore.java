/*
 * Base for preference-backed stores: each subclass names one private preference file, and these
 * helpers read typed values with fixed or caller-given defaults and write one key at a time. Every
 * write opens its own editor and finishes with apply, so each change is visible in memory at once
 * while the disk write is queued.
 */
package com.torletro.wonton;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.jsbridge.JavaScriptBridge;

public abstract class PreferenceStore implements JavaScriptBridge {
	private static final String tag = PreferenceStore.class.getSimpleName();
	final SharedPreferences preferences;

	/**
	 * MODE_PRIVATE keeps the file readable only by this app.
	 */
	public PreferenceStore(Context context, String xmlFileName) {
		preferences = context.getSharedPreferences(xmlFileName,
				Context.MODE_PRIVATE);
	}

	@Override
	public void release() {
	}

	protected final void putString(String key, String value) {
		SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
		sharedPreferencesEditor.putString(key, value);
		// apply returns without waiting for the disk write, so a read right after it already sees
		// the new value.
		sharedPreferencesEditor.apply();
	}

	protected final String getString(String key) {
		// A missing key reads as the string "-1", not null.
		return preferences.getString(key, "-1");
	}

	protected final void putBoolean(String key, boolean value) {
		SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
		sharedPreferencesEditor.putBoolean(key, value);
		sharedPreferencesEditor.apply();
	}

	/**
	 * Missing booleans read false here; use getBoolean to choose another default.
	 */
	protected final boolean getBooleanValue(String key) {
		return getBoolean(key, false);
	}

	protected final boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Missing ints read 0.
	 */
	protected final int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	protected final void putInt(String key, int value) {
		SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
		sharedPreferencesEditor.putInt(key, value);
		sharedPreferencesEditor.apply();
	}

	protected final long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	protected final void putLong(String key, long value) {
		SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
		sharedPreferencesEditor.putLong(key, value);
		sharedPreferencesEditor.apply();
	}

	protected final void remove(String key) {
		SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
		sharedPreferencesEditor.remove(key);
		sharedPreferencesEditor.apply();
	}
}
