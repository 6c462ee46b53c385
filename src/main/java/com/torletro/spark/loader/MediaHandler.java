package com.torletro.spark.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.torletro.ads.LogHelper;
import com.torletro.spark.cache.BucketCache;
import com.torletro.spark.cache.BucketThumbnailLoader;
import com.torletro.spark.cache.ThumbnailManager;
import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.ContainerObject;
import com.torletro.spark.didl.MediaStoreUris;
import com.torletro.spark.didl.ObjectRouter;
import com.torletro.spark.didl.Resource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Abstract handler class for video, image and audio items.
*/
public abstract class MediaHandler extends ObjectRouter implements MediaStoreUris
{
    static final String TAG = MediaHandler.class.getSimpleName();

    /** ContentResolver of the context given to the constructor */
    protected ContentResolver resolver = null;

    /** Constructor*/
    public MediaHandler(Context context, String id, String title)
    {
        super(id, title);
        resolver = context.getContentResolver();
    }

    // abstract helper methods
    /** Provides the projection used when querying the thumbnail URI.<br>
     * @return The string array indicating the projected columns
     */
    protected abstract String[] getProjection();
    /**
     * Get the base URI string of the handler.
     * @return The UPNP path of the base resource.
     */
    public abstract String getBaseUrl();
    /**
     * Get the UPNP class string of the media.<br>
     * @return The Object:upnpclass string.
     */
    protected abstract String getUpnpClass();
    /**
     * Get the selection used when querying the thumbnail URI.
     * @return The selection string
     */
    protected abstract String getSelection();
    /**
     * Get the ID columnbfor the media.<br>
     * The ID is the unique identifier for the media resource in resolver's side
     * @return The column name of the ID
     */
    protected abstract String getIdColumn();
    /**
     * Get the Data column for the media.<br>
     * The Data is the file system path of the media resource in resolver's side.
     * @return The column name of the data
     */
    protected abstract String getDataColumn();
    /**
     * Get the content URI of the media.
     * @return The content Uri of the media
     */
    protected abstract Uri getContentUri();
    /**
     * Get the URI queried for thumbnails.
     * @return The thumbnail Uri
     */
    protected abstract Uri getThumbnailUri();

    // browse helpers
    // these take care of the query and map
    protected final void browseMedia(
        String selections[],
        String filter,
        String sortOrder,
        BrowseRequest request,
        BrowseResult result,
        String groupField,
        MediaCursorMapper mapper,
        BucketThumbnailLoader loader)
    {
        browseMediaWithArgs(selections, filter, null, sortOrder, request, result, groupField, null, mapper, loader);
    }

    protected final void browseMediaWithArgs(
        String selections[],
        String filter,
        String[] args,
        String sortOrder,
        BrowseRequest request,
        BrowseResult result,
        String groupField,
        String having,
        MediaCursorMapper mapper,
        BucketThumbnailLoader loader)
    {
        // A null bucket list means there is nothing to browse and reports 0 matches.
        ArrayList<MediaItem> items = BucketCache.createBuckets(
            resolver,
            getContentUri(),
            request.objectId,
            selections, filter, args, sortOrder,
            groupField, having,
            mapper, loader);
        if (items == null)
        {
            result.setTotalMatches(0);
        }
        else
        {
            // Slicing and reading run under the list's lock, so the items are read while no other
            // code holding the same lock changes them.
            synchronized (items)
            {
                List<MediaItem> slice = null;
                // Filtered requests load the item range directly; unfiltered ones go through the
                // ticket-based range helper.
                if (request.hasFilter)
                {
                    slice = BucketCache.loadItems(
                        resolver,
                        items,
                        (int) request.startIndex,
                        (int) request.limit);
                }
                else
                {
                    slice = BucketCache.loadItemsForBucket(
                        result.ticket,
                        items,
                        (int) request.startIndex,
                        (int) request.limit);
                }

                if (slice != null)
                {
                    for (int i = 0; i < slice.size(); ++i)
                    {
                        MediaItem bi = slice.get(i);
                        // we treat media stacks as containers
                        ContainerObject c = new ContainerObject(
                            String.valueOf(bi.id),
                            "",
                            bi.title,     // title
                            bi.albumArt,  // thumbnail
                            bi.description, // descriptive text
                            bi.dataPath,
                            bi.orientation
                            );
                        result.addResult(c);
                        // For a stack shown as a container, the child count is the number of media
                        // items merged into that bucket.
                        c.setChildCount(bi.retainCount);
                    }

                    result.setTotalMatches(items.size());
                }
                else
                {
                    result.setTotalMatches(0);
                }
            }
        }
    }

    protected final void browseSelection(
        String field,
        String sortOrder,
        BrowseRequest request,
        BrowseResult result)
    {
        // A null, empty or "0" path selects rows whose field is NULL, empty or 0, gathering the
        // items without a value under one node.
        if (request.path == null || request.path.length() <= 0 ||
            request.path.equals("0"))
        {
            StringBuilder sb = new StringBuilder(256);
            sb.append(field).append(" IS NULL OR ")
                .append(field).append(" = '' OR ")
                .append(field).append(" = 0");

            queryItems(sb.toString(), null, sortOrder, request, result);
        }
        else
        {
            queryItems(field + " = ?", new String[]
            {
                request.path
            }, sortOrder, request, result);
        }

        // prefix the child IDs with the request path
        result.prefixIds(request.path);
    }

    /**
     * The item ID is the text after the last "_" in the path. For "12_date_3_45" it is "45".
     */
    protected final void browseById(
        BrowseRequest request,
        BrowseResult result)
    {
        String itemId = request.path.substring(request.path.lastIndexOf("_") + 1);
        queryItems("_id=?", new String[]
        {
            itemId
        }, null, request, result);
        result.prefixIds(request.path);
    }

    protected final void browseDate(
        String bucketId,
        String args,
        String sortOrder,
        BrowseRequest request,
        BrowseResult result)
    {
        // args is a day number counted from the epoch. Day 3 covers localtime from 259200 up to,
        // but not including, 345600 seconds. A negative day selects items with no usable
        // datetaken.
        int day = Integer.parseInt(args);
        // The values are computed in long arithmetic, so large day numbers do not overflow int.
        String startDate = String.valueOf(day * 86400L);
        String endDate = String.valueOf((day + 1) * 86400L);
        StringBuilder sb = new StringBuilder(256);

        if (day >= 0)
        {
            sb.append("bucket_id = ?")
                .append(" AND datetaken IS NOT NULL")
                .append(" AND datetaken >= 0")
                .append(" AND localtime >= ")
                .append(startDate)
                .append(" AND localtime < ")
                .append(endDate);
        }
        else
        {
            sb.append("bucket_id = ?")
                .append(" AND (datetaken IS NULL")
                .append(" OR datetaken = ''")
                .append(" OR datetaken < 0)");

        }

        String[] whereArgs = new String[]
        {
            bucketId
        };
        queryItems(sb.toString(), whereArgs, sortOrder, request, result);

        // add prefix back to childIds
        String prefix = bucketId + "_date_" + args;
        result.prefixIds(prefix);
    }

    /** Query items by the given selection and arguments, then append them to the instance of BrowseResult.<br>
     * @param selection The query selection.
     * @param args The arguments of the selection.
     * @param sortOrder The sequence of query.
     * @param request The browse request.
     * @param result The result the queried items are added to.
     */ 
    protected abstract void queryItems(
        String selection,
        String[] args,
        String sortOrder,
        BrowseRequest request,
        BrowseResult result);

    // helper methods provided in the class
    /**
     * Format a duration given in milliseconds as hh:mm:ss.
     * @param millis the duration in milliseconds
     * @return the formatted duration, empty if millis is null
     */
    protected static String formatDuration(String millis)
    {
        String temp = "";
        if (millis!=null)
        {

           int s = Integer.parseInt(millis)/1000;
           int h = 0, m = 0 , ss = 0;
           if(s>=3600)
           {
               h = s/3600;
           }
           int rest = s%3600;
           if(rest>=60)
           {
               m = rest/60;
           }
          ss= rest%60;
           String hs= Integer.toString(h);
           if(hs.length()<=1)
           {
               hs="0"+hs;
           }
           String ms=Integer.toString(m);
           if(ms.length()<=1)
           {
               ms="0"+ms;
           }
          String sss= Integer.toString(ss);
          if(sss.length()<=1)
          {
              sss="0"+sss;
          }
          temp =hs+":"+ms+":"+sss;

           return temp;
        }
       return temp;
    }

    // thumbnail helpers
    protected abstract String resolveThumbnail(
        BrowseRequest request,
        BrowseResult result,
        long id,
        String dataPath);

    protected final String resolveAlbumArt(
        BrowseRequest request,
        BrowseResult result,
        long id,
        String dataPath,
        int mediaType)
    {
        String uri = null;

        // no file backing, no thumbnail
        if (dataPath == null)
        {
            uri = "";
        }
        else
        {
            // Unfiltered browsing only reads the cache and queues any missing thumbnail for the
            // ticket. Filtered requests fetch the thumbnail synchronously.
            if (!request.hasFilter)
            {
                // queue the thumbnail when it is not available yet
                try
                {
                    uri = ThumbnailManager.getThumbnailPath(id, dataPath, mediaType);
                }
                catch (FileNotFoundException e)
                {
                    LogHelper.logError(TAG, e);
                }

                if (uri == null)
                {
                    ThumbnailManager.enqueueTask(result.ticket, id, dataPath, mediaType);
                    uri = "";
                }
            }
            else
            {
                // get the thumbnail directly
                uri = ThumbnailManager.getThumbnail(resolver, id, dataPath, mediaType);
            }
        }

        return uri;
    }

    // metadata helpers
    protected static Resource createResource(String albumArt)
    {
        Resource res = null;

        // A null album art gives a null resource; an empty string still produces a resource.
        if (albumArt != null)
        {
            res = new Resource();
            res.setAttribute("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
            res.setAttribute("localurl", albumArt);
            res.setAttribute("filepath", albumArt);
        }

        return res;
    }

    protected final Resource createResourceFor(
        BrowseRequest request,
        BrowseResult result,
        long mediaId,
        String dataPath,
        int mediaType)
    {
        return createResource(resolveAlbumArt(request, result, mediaId, dataPath, mediaType));
    }

    protected final String queryDataPath(long mediaId)
    {
        String[] projection = new String[]
        {
            MediaStore.MediaColumns.DATA
        };
        String[] selectionArgs = new String[]
        {
            String.valueOf(mediaId)
        };
        Cursor cur = resolver.query(
            getContentUri(),
            projection,
            BaseColumns._ID + "=?",
            selectionArgs,
            null);
        // Returns the first row's DATA value, or null when there is no cursor or no matching row.
        String media = (cur != null && cur.moveToFirst())
            ? cur.getString(0)
            : null;
        if (cur != null)
        {
            cur.close();
        }

        return media;
    }
    /**Query which of the given IDs exist in the content URI. <br>
     * @param gids A group of IDs.
     * @return ID list
     */
    protected final List queryIds(List gids)
    {
        final String COLUMN = BaseColumns._ID;
        String[] projection = new String[] { COLUMN };
        StringBuilder where = new StringBuilder();
        where.append(COLUMN).append(" IN (");
        Iterator it = gids.iterator();
        
        while (it.hasNext())
        {
            where.append(it.next());
            
            if (it.hasNext())
                where.append(",");
        }
 
        where.append(")");
        String selection = where.toString();
        Cursor cursor = resolver.query(getContentUri(), projection, selection, null, null);

        // Perform query from MediaStore
        List items = null;

        if (cursor != null)
        {
            final int columnIdx = cursor.getColumnIndexOrThrow(COLUMN);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();            
            items = new LinkedList();

            while (!cursor.isAfterLast())
            {
                int _id = cursor.getInt(columnIdx);
                items.add(_id);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return items;
    }
}
