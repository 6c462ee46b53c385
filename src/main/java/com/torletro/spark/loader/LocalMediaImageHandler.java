package com.torletro.spark.loader;

import android.provider.MediaStore;

import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

/**
 * Local-media tree for images; request.path selects the level.
 */
public final class LocalMediaImageHandler extends DeletableHandler
{
    final ImageHandler imageHandler;

    public LocalMediaImageHandler(ImageHandler imageHandler, String friendlyName)
    {
        super(imageHandler, friendlyName);
        this.imageHandler = imageHandler;
    }

    @Override
    public final void browse(BrowseRequest request, BrowseResult result)
    {

        BucketThumbnailLoader preLoader = new BucketThumbnailLoader();
        preLoader.setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
                .setMediaIdColumn("image_id")
                .setThumbnailColumn("_data");

        // Empty path is the root: one entry per bucket, with a thumbnail preloaded per bucket.
        if (request.path == null || request.path.length() == 0)
        {
            // For root of local media
            // Group by bucket Ids of image
            MediaCursorMapper idToName = new MediaCursorMapper("bucket_id",
                    "bucket_display_name", 3);
            // Sorted by bucket name, then by title
            imageHandler.browseMediaWithArgs(ImageHandler.projection, null, null,
                        "upper_bucket_name,bucket_display_name,bucket_id,upper_title,title", request, result,
                        "bucket_id", "datetaken",
                        idToName, preLoader);
        }
        else
        {
            // Path forms: "<bucket>_date" lists dates, "<bucket>_<other>" browses by id,
            // "<bucket>_date_<day>" lists one day; any other count of parts browses the bucket
            // itself.
            String[] paths = request.path.split("_");
            if (paths.length == 2)
            {
                // The info contains bucketId only. Grouping by date.
                if (paths[1].equals("date"))
                {
                    imageHandler.queryByDate(paths[0], request, result,
                            preLoader);
                }
                else
                {
                    imageHandler.browseById(request, result);
                }
            }
            else if (paths.length == 3)
            {
                // The info also contains date. Grouping by date.
                // The last part of containerId should be date.
                imageHandler.browseDate(paths[0], paths[2], "datetaken ASC, upper_title ASC",
                        request, result);
            }
            else
            {
                // For leaf of specified local media
                // Sorting for the unity appearance
                imageHandler.browseSelection("bucket_id", "datetaken ASC, upper_title ASC", request,
                        result);
            }
        }
    }
}
