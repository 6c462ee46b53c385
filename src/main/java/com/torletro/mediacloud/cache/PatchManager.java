package com.torletro.mediacloud.cache;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

public abstract class PatchManager {

    private static final String TAG = PatchManager.class.getSimpleName();

    private final String tableName;
    private final int maxVersion;
    private final int minVersion;
    private SparseArray<Patch> patches;

    /**
     * Construct PatchManager by designated tableName, minVersion, maxVersion.
     *
     * @param tableName  specify tableName of the patches
     * @param minVersion minimum version of the patches
     * @param maxVersion maximum version of the patches
     */
    PatchManager(String tableName, int minVersion, int maxVersion) {
        this.patches = new SparseArray<Patch>();
        this.tableName = tableName;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    /**
     * Construct PatchManager without designated tableName, minVersion, maxVersion.
     */
    private PatchManager() {
        this(null, -1, -1);
    }

    final void registerPatch(Patch patch) {
        // The patch's version is the key, so registering a second patch for the same version
        // replaces the first.
        patches.put(patch.version, patch);
    }

    /**
     * Runs patches in ascending order for every version after oldVersion up to newVersion.
     * Versions below minVersion are skipped, and the loop ends at the first version above
     * maxVersion.
     */
    public final void applyPatches(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (int version = oldVersion + 1; version <= newVersion; version++) {
            if (version < minVersion)
                continue;
            if (version > maxVersion)
                return;

            Patch patch = patches.get(version);

            // Versions with no registered patch are passed over without any action.
            if (null != patch) {
                Log.v(TAG, "doPatch: version[" + version + "] on table: " + tableName);
                patch.apply(db);
            }
        }
    }
}
