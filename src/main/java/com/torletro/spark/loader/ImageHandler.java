/*
 * Serves the image MediaStore collection to a browse tree. Child handlers for all images,
 * local-media buckets, home icons and playlists are attached at construction. queryItems fills one
 * page of image items, taking thumbnails from the Thumbnails table when they exist and building
 * them otherwise. queryByDate groups one bucket's images by local calendar day. The overrides at
 * the end name the Thumbnails table columns.
 */
package com.torletro.spark.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.ItemObject;
import com.torletro.spark.didl.Metadata;
import com.torletro.spark.didl.Resource;

import java.util.HashMap;

public class ImageHandler extends MediaHandler
{
    private static final String TAG = ImageHandler.class.getSimpleName();
    
    private static final Uri imageUri = ImageHandler.IMAGE_URI;

    /**
     * Columns for the bucket listing. Upper-cased bucket name and title make the sort orders
     * ignore case.
     */
    static final String[] projection = new String[]{"_id", "_data",
        "bucket_id",
        "bucket_display_name",
        "orientation",
        "upper(bucket_display_name) as `upper_bucket_name`",
        "upper(title) as `upper_title`",
        "datetaken"};

    /**
     * Per-image columns read by queryItems. datetaken is in milliseconds, so it is divided by 1000
     * before SQLite's unixepoch conversion.
     */
    public static String[] detailProjection = new String[]{
        "_id", "title", "bucket_display_name",
        "description", "_data", "_size",
        "mime_type", "orientation",

        // int
        "CAST(strftime('%s', datetaken/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",

        // String yyyy-MM-dd HH:mm:ss
        "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN datetime(`datetaken`/1000, 'unixepoch', 'localtime') ELSE '' END AS `fmDateTaken`",
        "upper(title) as `upper_title`"

    };

    @Override
    protected final Uri getContentUri()
    {
        return imageUri;
    }

    @Override
    protected final Uri getThumbnailUri()
    {
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    /**
     * date_id is the local-time epoch seconds divided by 86400, so images from one local day share
     * an id. For example, 172800000 ms becomes 172800 s and date_id 2 in a UTC zone. A missing or
     * negative datetaken gives -1 and an empty date.
     */
    private static final String[] dateProjection = new String[]{"_id",
        "orientation",
        // Group by date of image_datetaken
        "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN (strftime('%s', datetaken/1000, 'unixepoch', 'localtime') / 86400)ELSE -1 END AS `date_id`",
        "CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN date(`datetaken`/1000, 'unixepoch', 'localtime') ELSE '' END AS `date`", "_data",
        "upper(title) as `upper_title`",
        "datetaken"};

    @Override
    public final String getBaseUrl()
    {
        return "3$";
    }

    public ImageHandler(Context context, String uuid, String friendly, String imageAllName,
            String imageLocalMediaName)
    {
        super(context, uuid, friendly);

        addChild("all", new AllImagesHandler(this, imageAllName));
        addChild("localmedia", new LocalMediaImageHandler(this,
                imageLocalMediaName));

        addChild("home", new RandomItemHandler(this, "Home Icons"));
        addChild("playlist", new PlaylistProvider(context,
                "playlist", "", this, 3));
    }

    /**
     * Lists one bucket's images grouped by date_id, newest day first, labelled by the date string,
     * with datetaken feeding the thumbnail preloader.
     */
    protected final void queryByDate(String bucketId, BrowseRequest request, BrowseResult result,
            BucketThumbnailLoader preLoader)
    {
        final MediaCursorMapper idToDate = new MediaCursorMapper("date_id",
                "date", 3);

        // The bucket id is bound as a parameter, not joined into the SQL text.
        String selection = "bucket_id=?";
        String[] selectionArgs = {bucketId};
        browseMediaWithArgs(dateProjection, selection, selectionArgs, "date_id DESC",
                request, result, "date_id",
                "datetaken", idToDate, preLoader);
        // Each returned id is prefixed with bucketId_date. LocalMediaImageHandler splits request
        // paths on "_": a two-part path ending in date routes back here, and a three-part path
        // goes to browseDate.
        result.prefixIds(bucketId + "_date");
    }

    /**
     * Unlike the audio and video versions, this passes the caller's selection through unchanged. A
     * null selection matches every image.
     */
    @Override
    protected final void queryItems(String selection, String[] selectionArgs, String sortOrder,
            BrowseRequest request, BrowseResult result)
    {
        Cursor cursor = null;
        // If the provider throws IllegalStateException, the cursor stays null and the result
        // reports zero matches.
        try
        {
            cursor = resolver.query(imageUri, detailProjection,
                    selection, selectionArgs, sortOrder);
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
            final int pathcol = cursor.getColumnIndexOrThrow("_data");

            ColumnMapper mapper = new ColumnMapper(this, cursor);

            // Selecting only the requested portion of the result.
            final int totalCount = cursor.getCount();
            // Paging works as in the audio handler. An end past totalCount, or a negative end, is
            // clamped to totalCount. A start equal to totalCount gives an empty page.
            long startPosition = request.startIndex;
            long endPosition = request.startIndex + request.limit;
            if (endPosition > totalCount || endPosition < 0)
            {
                endPosition = totalCount;
            }
            LogHelper.logMessage("d", TAG, "start:" + startPosition + ", end:" + endPosition);
            if (!(startPosition >= 0 && startPosition <= totalCount))
            {
                cursor.close();
                result.setTotalMatches(0);
                return;
            }

            // Thumbnails are fetched only for the image ids in rows start to end, mapping image_id
            // to the thumbnail _data path. This avoids one query per row.
            CursorRangeLoader loader = new CursorRangeLoader();
            loader.setColumnIndex(idcol).setCursor(cursor).setEndPosition(endPosition)
                    .setStartPosition(startPosition)
                    .setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
                    .setMediaIdColumn("image_id")
                    .setThumbnailColumn("_data")
                    .setResolver(resolver);
            HashMap<Long, String> thumbMap = loader.getThumbnails();

            for (int i = (int) startPosition; i < endPosition; ++i)
            {
                cursor.moveToPosition(i);

                final long id = cursor.getLong(idcol);
                final String filepath = cursor.getString(pathcol);

                final Metadata md = mapper.toBrowseItem(cursor);
                Resource resource = null;

                String thumbUri = null;
                if (thumbMap != null)
                    thumbUri = thumbMap.get(id);

                // If an image has no stored thumbnail, a resource is built from its file path
                // through createResourceFor.
                if (MediaUriUtil.isNotEmpty(thumbUri))
                    resource = createResource(thumbUri);
                else
                    resource = createResourceFor(request, result,
                            id, filepath, 3);
                if (resource != null)
                {
                    md.addResource(resource);
                    // albumArtURI is set from the resource's filepath attribute, so it reflects
                    // whichever of the two paths produced the resource.
                    md.putValue("albumArtURI",
                            resource.getAttribute("filepath"));
                }
                ItemObject item = new ItemObject(String.valueOf(id), null, md);


                result.addResult(item);
            }

            // The full count is reported even when only part of it was returned.
            result.setTotalMatches(totalCount);
            cursor.close();
        }
    }

    @Override
    protected final String resolveThumbnail(BrowseRequest request, BrowseResult result,
            long objectID, String uri)
    {
        // An empty uri falls back to resolveAlbumArt, using the image's data path looked up by id.
        if (!MediaUriUtil.isNotEmpty(uri))
        {

            LogHelper.logMessage("d", TAG, "getQueryUri()=" + imageUri.toString());

            uri = resolveAlbumArt(request, result, objectID,
                    queryDataPath(objectID), 3);
        }
        return uri;
    }

    @Override
    protected final String getUpnpClass()
    {
        return "object.item.imageItem.photo";
    }

    /**
     * These four overrides name the Thumbnails table's image_id and _data as the id and path
     * columns, and keep only rows whose path is non-empty.
     */
    @Override
    protected final String[] getProjection()
    {
        return new String[]{"image_id", "_data"};
    }

    @Override
    protected final String getSelection()
    {
        return "length(_data)>0";
    }

    @Override
    protected final String getIdColumn()
    {
        return "image_id";
    }

    @Override
    protected final String getDataColumn()
    {
        return "_data";
    }
}
