package com.torletro.mediagrid;

import java.util.ArrayList;

/**
 * Supplies a page of media items starting at startIndex; MediaDataController treats null or empty
 * as nothing to load.
 */
public interface MediaListLoader {
    ArrayList<MediaItem> loadMediaList(int startIndex);
}
