package com.torletro.mediacloud.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * Abstract class for database upgrade patches.
 */
public abstract class Patch {
    /**
     * Constructor to construct specific version patches.
     *
     * @param version patch version
     */
    public Patch(int version) {
        // PatchManager looks patches up by this version and applies this one when an upgrade steps
        // onto it.
        this.version = version;
    }

    /**
     * Database version at which this patch is applied.
     */
    final int version;

    /**
     * The method to define how to execute patch.
     *
     * @param db which database should be patched
     */
    abstract void apply(SQLiteDatabase db);
}
