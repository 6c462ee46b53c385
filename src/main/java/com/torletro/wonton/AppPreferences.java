/*
 * Process-wide store, backed by the preference file APPLICATION_PREFERENCE, that records whether
 * the tutorial page was shown; the flag reads false until it is set.
 */
package com.torletro.wonton;

import android.content.Context;

public final class AppPreferences extends PreferenceStore {
	private static AppPreferences instance = null;

	private AppPreferences(Context context) {
		super(context, "APPLICATION_PREFERENCE");
	}

	/**
	 * Creates the one instance on the first call; later calls ignore their context argument.
	 */
	public synchronized static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}

		return instance;
	}
	
	public boolean isTutorialPageShown() {
		return getBooleanValue("TUTORIAL_PAGE_IS_TOTURED");
	}	
	
	public void setTutorialPageIsShown(boolean showed) {
		putBoolean("TUTORIAL_PAGE_IS_TOTURED", showed);
	}	
}
