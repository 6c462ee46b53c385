/*
 * Serves the video MediaStore collection to a browse tree. Child handlers for all videos,
 * local-media buckets, home icons and playlists are attached at construction. Every query passes
 * through applyFilter, which can exclude a mime type for device profiles in filterSet. queryItems
 * fills one page of video items and names each one after its file. In fast mode it skips the bulk
 * thumbnail preload.
 */
package com.torletro.spark.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.cache.ThumbnailManager;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.DidlObject;
import com.torletro.spark.didl.ItemObject;
import com.torletro.spark.didl.Metadata;
import com.torletro.spark.didl.Resource;
import com.torletro.wonton.DeviceProfile;

import java.util.HashMap;
import java.util.HashSet;

public class VideoHandler extends MediaHandler
{
    private static final String TAG = VideoHandler.class.getSimpleName();

    private static final Uri videoUri = VideoHandler.VIDEO_URI;


    /**
     * Columns for the bucket listing. The upper_ aliases let the sort orders ignore case.
     */
    static final String[] projection = new String[]{"_id",
        "_data",
        "bucket_id",
        "bucket_display_name",
        "upper(bucket_display_name) as `upper_bucket_name`",
        "upper(title) as `upper_title`",
        "datetaken"};

    /**
     * Per-video columns read by queryItems. datetaken is in milliseconds, so it is divided by 1000
     * before SQLite's unixepoch conversion.
     */
    public final static String[] detailProjection = new String[]{
        "_id",
        "title",
        "_display_name",
        "bucket_display_name",
        "description",
        "_data",
        "_size",
        "mime_type",
        "duration",
        "resolution",

        // int
        "CAST(strftime('%s', datetaken/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",

        // String yyyy-MM-dd HH:mm:ss
        "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN datetime(`datetaken`/1000, 'unixepoch', 'localtime') ELSE '' END AS `fmDateTaken`",
        "upper(title) as `upper_title`"};

    /**
     * A selection clause excluding one container mime type. It is applied only when the current
     * device profile is in filterSet.
     */
    private static String filter = "mime_type NOT LIKE \"video/x-matroska\"";
    private static HashSet filterSet = new HashSet();

    /**
     * Returns the selection unchanged, which can be null, unless the current DeviceProfile is in
     * filterSet.
     */
    protected static String applyFilter(String selection)
    {
        StringBuilder sb = null;

        if (filterSet.contains(DeviceProfile.getCurrent()))
        {
            sb = new StringBuilder(512);
            sb.append(filter);
        }

        // Appends the original selection.
        if (sb != null && selection != null && selection.length() > 0)
        {
            // For a listed profile, "bucket_id=?" becomes the mime-type clause followed by " AND
            // bucket_id=?". A null or empty selection leaves the mime-type clause alone.
            sb.append(" AND ").append(selection);
        }

        return (sb != null) ? sb.toString() : selection;
    }

    @Override
    protected final Uri getContentUri()
    {
        return videoUri;
    }

    @Override
    protected final Uri getThumbnailUri()
    {
        return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    /**
     * Same day grouping as for images: local epoch seconds divided by 86400 give date_id, and -1
     * marks a missing or negative datetaken.
     */
    private static final String[] dateProjection = new String[]{"_id",
        // Group by date of video datetaken
        "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN (strftime('%s', datetaken/1000, 'unixepoch', 'localtime') / 86400)ELSE -1 END AS `date_id`",
        "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN date(`datetaken`/1000, 'unixepoch', 'localtime') ELSE '' END AS `date`", "_data",
        "upper(title) as `upper_title`",
        "datetaken"};

    @Override
    public final String getBaseUrl()
    {
        return "2$";
    }

    public VideoHandler(Context context, String uuid, String friendly, String videoAllName,
            String videoLocalMediaName)
    {
        super(context, uuid, friendly);

        addChild("all", new AllVideosHandler(this, videoAllName));
        addChild("localmedia", new VideoBucketLoader(this, videoLocalMediaName));
        addChild("home", new RandomItemHandler(this, "Home Icons"));
        addChild("playlist", new PlaylistProvider(context,
                "playlist", "", this, 2));
    }

    /**
     * Lists one bucket's videos grouped by local day, newest first. It mirrors
     * ImageHandler.queryByDate, but the selection is passed through applyFilter.
     */
    protected final void queryByDate(String bucketId, BrowseRequest request, BrowseResult result, BucketThumbnailLoader preLoader)
    {

        final MediaCursorMapper idToDate = new MediaCursorMapper("date_id",
                "date", 2);

        // The filter is applied to the template before the bucket id is bound, so the ?
        // placeholder survives.
        String selection = applyFilter("bucket_id=?");
        String[] selectionArgs = {bucketId};
        browseMediaWithArgs(dateProjection, selection, selectionArgs, "date_id DESC",
                request, result, "date_id",
                "datetaken", idToDate, preLoader);
        // The returned ids are prefixed with bucketId_date so that a later path can be split back
        // into bucket and date.
        result.prefixIds(bucketId + "_date");
    }

    @Override
    protected final void queryItems(String selection, String[] selectionArgs, String sortOrder,
            BrowseRequest request, BrowseResult result)
    {

        Cursor cursor = null;
        try
        {
            // The device filter is applied before the query, so the row count and paging already
            // exclude filtered videos.
            selection = applyFilter(selection);

            cursor = resolver.query(videoUri,
                    detailProjection, selection, selectionArgs, sortOrder);
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
        }

        if (cursor == null)
        {
            result.setTotalMatches(0);
        }
        else if (cursor.getCount() == 0)
        {
            result.setTotalMatches(0);
            cursor.close();
        }
        else
        {
            final int idcol = cursor.getColumnIndexOrThrow("_id");
            final int datacol = cursor.getColumnIndexOrThrow("_data");

            ColumnMapper mapper = new ColumnMapper(this, cursor);

            // Selecting only the requested portion of the result.
            final int totalCount = cursor.getCount();
            // The requested window is clamped to the cursor. An end past totalCount, or a negative
            // end, becomes totalCount. A start equal to totalCount gives an empty page.
            long startPosition = request.startIndex;
            long endPosition = request.startIndex + request.limit;

            if (endPosition > totalCount || endPosition < 0)
            {
                endPosition = totalCount;
            }

            LogHelper.logMessage("d", TAG, "start:" + startPosition + ", end:" + endPosition);
            // A negative start, or one beyond totalCount, closes the cursor and reports zero
            // matches.
            if (!(startPosition >= 0 && startPosition <= totalCount))
            {
                cursor.close();
                result.setTotalMatches(0);
                return;
            }

            HashMap<Long, String> thumbMap = null;
            // In fast mode thumbMap stays null, so every row falls through to createResourceFor.
            if (!ThumbnailManager.isFastMode())
            {
                CursorRangeLoader loader = new CursorRangeLoader();
                loader.setColumnIndex(idcol).setCursor(cursor).setEndPosition(endPosition)
                        .setStartPosition(startPosition)
                        .setUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)
                        .setMediaIdColumn("video_id")
                        .setThumbnailColumn("_data")
                        .setResolver(resolver);
                thumbMap = loader.getThumbnails();
            }

            for (int i = (int) startPosition; i < endPosition; ++i)
            {
                cursor.moveToPosition(i);

                final long id = cursor.getLong(idcol);
                final String filepath = cursor.getString(datacol);

                // Create the Item
                final Metadata md = mapper.toBrowseItem(cursor);
                Resource resource = null;

                String thumbUri = null;
                if (thumbMap != null)
                    thumbUri = thumbMap.get(id);

                // If no thumbnail is mapped for the video, a resource is built from its file path.
                if (MediaUriUtil.isNotEmpty(thumbUri))
                    resource = createResource(thumbUri);
                else
                    resource = createResourceFor(request, result,
                            id, filepath, 2);

                if (resource != null)
                {
                    md.addResource(resource);
                    md.putValue("albumArtURI",
                                resource.getAttribute("filepath"));
                }

                // The title set by the mapper is replaced with the file name taken from the _data
                // path.
                DidlObject item = new ItemObject(String.valueOf(id), null, md);
                // Set DIDL title to filename
                String filename = MediaUriUtil.getFileName(cursor
                        .getString(cursor.getColumnIndex("_data")));
                if (item.metadata != null)
                {
                    item.metadata.putValue("title", filename);
                }

                result.addResult(item);
            }

            // The full row count after filtering is reported, not the page size.
            result.setTotalMatches(totalCount);
            cursor.close();


        }

    }

    @Override
    protected final String resolveThumbnail(BrowseRequest request, BrowseResult result,
            long objectID, String uri)
    {
        // An empty uri falls back to resolveAlbumArt, using the video's data path looked up by id.
        if (!MediaUriUtil.isNotEmpty(uri))
        {
            uri = resolveAlbumArt(request, result, objectID,
                    queryDataPath(objectID), 2);
        }
        return uri;
    }

    @Override
    protected final String getUpnpClass()
    {
        return "object.item.videoItem";
    }

    /**
     * These four overrides name the Video Thumbnails table's video_id and _data as the id and path
     * columns, and keep only rows whose path is non-empty.
     */
    @Override
    protected final String[] getProjection()
    {
        return new String[]{"video_id", "_data"};
    }

    @Override
    protected final String getSelection()
    {
        return "length(_data)>0";
    }

    @Override
    protected final String getIdColumn()
    {
        return "video_id";
    }

    @Override
    protected final String getDataColumn()
    {
        return "_data";
    }

}
