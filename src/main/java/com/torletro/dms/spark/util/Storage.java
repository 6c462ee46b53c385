package com.torletro.dms.spark.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Private files of the app and its assets.
 */
public final class Storage {

    private Storage() {
    }

    public static boolean fileExists(Context context, String name) {
        // A null context gives false.
        return context != null && context.getFileStreamPath(name).exists();
    }

    public static boolean writeFile(Context context, String name, byte[] data) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.warn("Storage", "[writeFile] " + name + ": " + e.getMessage());
            return false;
        } finally {
            // Always closed. A failing close is ignored, and the result stays true once the write
            // succeeded.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** @return the private file's stream, or null when it cannot be opened. */
    public static FileInputStream openFile(Context context, String name) {
        try {
            // A missing file gives null, since FileNotFoundException is an IOException. The caller
            // closes the stream.
            return context.openFileInput(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** Descriptions are read from the app's assets. */
    public static boolean useAssets() {
        // Always true.
        return true;
    }

    /** @return the asset's stream, or null when it does not exist. */
    public static InputStream openAsset(Context context, String path) {
        try {
            // The path is relative to the assets root; the caller closes the stream.
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }
}
