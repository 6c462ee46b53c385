/*
 * Answers a browse request for videos grouped by storage bucket, choosing a VideoHandler query
 * from the shape of the request path. An empty path lists all videos sorted by bucket and then
 * title. A two-part path ending in date goes to queryByDate, and other two-part paths go to
 * browseById. A three-part path goes to browseDate, and anything else goes to browseSelection.
 */
package com.torletro.spark.loader;

import android.provider.MediaStore;

import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.cache.ThumbnailManager;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;

public final class VideoBucketLoader extends DeletableHandler {

    /**
     * Kept with its concrete type so the VideoHandler-specific query methods can be called; the
     * same object is also handed to the superclass.
     */
    final VideoHandler query;

    public VideoBucketLoader(VideoHandler query, String path) {
        super(query, path);
        this.query = query;
    }

    @Override
    public final void browse(BrowseRequest brwsRequest, BrowseResult brwsResult) {
        BucketThumbnailLoader thumbnailLoader = null;

        // In fast mode no thumbnail loader is built, and null is passed to the listing and date
        // queries instead.
        if (!ThumbnailManager.isFastMode()) {
            thumbnailLoader = new BucketThumbnailLoader();
            thumbnailLoader.setUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)
                    .setMediaIdColumn("video_id")
                    .setThumbnailColumn(MediaStore.Video.Thumbnails.DATA);
        }

        if (brwsRequest.path == null || brwsRequest.path.length() == 0) {
            String sortBy = "upper_bucket_name,"
                               + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ","
                               + MediaStore.Video.Media.BUCKET_ID + ","
                               + "upper_title" + "," + MediaStore.Video.Media.TITLE;
            MediaCursorMapper cursorMapper = new MediaCursorMapper(
                                                    MediaStore.Video.Media.BUCKET_ID,
                                                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                                                    2);

            String selection = VideoHandler.applyFilter(null);
            query.browseMediaWithArgs(VideoHandler.projection, selection, null,
                    sortBy, brwsRequest, brwsResult, MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATE_TAKEN, cursorMapper, thumbnailLoader);

        } else {

            // The path is split on "_" into two or three segments
            String[] pathSegs = brwsRequest.path.split("_");
            // String.split drops trailing empty segments, so a path like "42_" yields one segment
            // and falls through to browseSelection.
            if (pathSegs.length == 2) {
                String bucketId = pathSegs[0];
                String parentConstraint = pathSegs[1];

                // For example, "42_date" splits into bucket 42 and constraint date and is routed
                // to queryByDate with that bucket id.
                if (parentConstraint.equals("date")) {
                    query.queryByDate(bucketId, brwsRequest, brwsResult,
                            thumbnailLoader);

                } else {
                    query.browseById(brwsRequest, brwsResult);
                }

            } else if (pathSegs.length == 3) {
                String bucketId = pathSegs[0];
                // The middle segment is ignored; only the bucket id and the third segment reach
                // browseDate, sorted by date taken and then by title.
                String date = pathSegs[2];
                String sortBy = MediaStore.Video.Media.DATE_TAKEN + " ASC, "
                                       + "upper_title" + " ASC";

                query.browseDate(bucketId, date, sortBy, brwsRequest,
                        brwsResult);

            } else {
                // The literal column name is passed in place of a bucket id taken from the path.
                String bucketId = "bucket_id";
                String sortBy = MediaStore.Video.Media.DATE_TAKEN + " ASC, "
                                       + "upper_title" + " ASC";

                query.browseSelection(bucketId, sortBy, brwsRequest, brwsResult);
            }
        }
    }
}
