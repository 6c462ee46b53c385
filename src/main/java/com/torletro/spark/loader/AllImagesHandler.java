/*
 * Lists every image through ImageHandler.queryItems, ordered by datetaken.
 */
package com.torletro.spark.loader;

import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class AllImagesHandler extends DeletableHandler
{
    final ImageHandler imageHandler;

    public AllImagesHandler(ImageHandler imageHandler, String friendlyName)
    {
        super(imageHandler, "all", friendlyName);
        this.imageHandler = imageHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {
        // With no selection, ImageHandler adds no filter, so all image rows match, not only a
        // subset as on the music side.
        imageHandler.queryItems(null, null, "datetaken", request, result);
    }
}
