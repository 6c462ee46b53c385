/*
 * Wraps one named private SharedPreferences file. Reads go straight to the file. putBoolean
 * gathers changes in a single editor, created on the first put, and commit writes that editor out
 * and then drops it.
 */
package com.torletro.dms.spark.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named shared preferences; puts are kept until commit.
 */
public final class Settings {

    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public Settings(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        if (editor == null) {
            editor = prefs.edit();
        }
        editor.putBoolean(key, value);
    }

    public boolean commit() {
        // With no pending puts there is nothing to write, so this reports success.
        if (editor == null) {
            return true;
        }
        boolean ok = editor.commit();
        // Dropping the editor makes the next put start a fresh batch.
        editor = null;
        return ok;
    }
}
