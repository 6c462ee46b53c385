/*
 * Process-wide holder, created lazily by getInstance, for the grid specs, geometries and item
 * templates of each media kind. findStyle maps a fixed set of eleven names to the template fields.
 * The class assigns none of its public fields, so they stay null until assigned. loadScaleArray
 * turns an integer array resource into floats divided by 1000.
 */
package com.torletro.mediagrid;

import android.content.res.Resources;

public final class MediaStyleRegistry {
    private static MediaStyleRegistry instance;

    /**
     * Exact, case-sensitive match; an unknown name gives null and a null name throws
     * NullPointerException.
     */
    public final ItemTemplate findStyle(final String name) {
        ItemTemplate temp;
        if (name.compareTo("photo_file") == 0) {
            temp = photoFileStyle;
        } else if (name.compareTo("photo_folder") == 0) {
            temp = photoFolderStyle;
        } else if (name.compareTo("photo_dms_file") == 0) {
            temp = photoDmsFileStyle;
        } else if (name.compareTo("video_file") == 0) {
            temp = videoFileStyle;
        } else if (name.compareTo("video_folder") == 0) {
            temp = videoFolderStyle;
        } else if (name.compareTo("video_dms_file") == 0) {
            temp = videoDmsFileStyle;
        } else if (name.compareTo("music_file") == 0) {
            temp = musicFileStyle;
        } else if (name.compareTo("music_folder") == 0) {
            temp = musicFolderStyle;
        } else if (name.compareTo("music_dms_file") == 0) {
            temp = musicDmsFileStyle;
        } else if (name.compareTo("dms_folder") == 0) {
            temp = dmsFolderStyle;
        } else if (name.compareTo("dms") == 0) {
            temp = dmsStyle;
        } else {
            temp = null;
        }
        return temp;
    }

    public GridSpec photoFolderGridSpec;
    public ItemGeometry photoGeometry;

    public GridSpec videoFolderGridSpec;
    public ItemGeometry videoGeometry;

    public GridSpec musicGridSpec;
    public ItemGeometry musicGeometry;

    public GridSpec baseGridSpec;

    public ItemTemplate defaultStyle;

    public ItemTemplate photoFileStyle;
    public ItemTemplate photoFolderStyle;
    public ItemTemplate photoDmsFileStyle;

    public ItemTemplate videoFileStyle;
    public ItemTemplate videoFolderStyle;
    public ItemTemplate videoDmsFileStyle;

    public ItemTemplate musicFileStyle;
    public ItemTemplate musicFolderStyle;
    public ItemTemplate musicDmsFileStyle;

    public ItemTemplate dmsStyle;
    public ItemTemplate dmsFolderStyle;

    public GridSpec photoFileGridSpec;
    public GridSpec videoFileGridSpec;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized MediaStyleRegistry getInstance() {
        if (instance == null) {
            instance = new MediaStyleRegistry();
        }
        return instance;
    }

    // Integer resource values are stored in thousandths
    public static float[] loadScaleArray(final Resources resources, final int arrayResId) {
        // A stored value of 1250 becomes 1.25.
        final int[] intArray = resources.getIntArray(arrayResId);
        final float[] array = new float[intArray.length];
        for (int i = 0; i < intArray.length; ++i) {
            array[i] = intArray[i] / 1000.0f;
        }
        return array;
    }

    private MediaStyleRegistry() {
    }
}
