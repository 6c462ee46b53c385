/*
 * Lists every video through VideoHandler.queryItems, sorted case-insensitively by title.
 */
package com.torletro.spark.loader;

import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class AllVideosHandler extends DeletableHandler
{

    final VideoHandler videoHandler;

    public AllVideosHandler(VideoHandler videoHandler, String friendlyName)
    {
        super(videoHandler, "all", friendlyName);
        this.videoHandler = videoHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {
        // Inside queryItems, the null selection can still be replaced by the mime-type filter from
        // VideoHandler.applyFilter.
        videoHandler.queryItems(null, null, "upper_title,title", request, result);
    }
}
