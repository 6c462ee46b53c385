/*
 * Filters a media view can use; TopBar keeps the current one.
 */
package com.torletro.widget;

public enum MediaFilter {
    All,
    Date,
    Albums,
    Artists,
    Songs,
    Folder
}
