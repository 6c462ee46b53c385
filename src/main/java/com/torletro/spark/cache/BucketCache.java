/*
 * Caches lists of MediaItem per query identifier in one static Hashtable guarded by a single lock
 * object. createBuckets runs the content query once per identifier, merges adjacent rows that
 * share an id into one item, optionally fills album art from a BucketThumbnailLoader, and stores
 * the list; later calls with that identifier get the stored list back. loadItems and
 * loadItemsForBucket take a slice of such a list and run a per-item callback on it.
 * registerObservers ties audio, video and image media-store changes to clear(); it needs
 * MediaStoreObserver.init to have run first, since getInstance otherwise returns null.
 */
package com.torletro.spark.cache;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.ads.LogHelper;
import com.torletro.ads.MediaUriUtil;
import com.torletro.spark.loader.MediaCursorMapper;
import com.torletro.spark.loader.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class BucketCache
{
    private static String tag = BucketCache.class.getSimpleName();
    /**
     * Maps an identifier string to the ArrayList of MediaItem built for it by createBuckets.
     */
    private static Hashtable buckets = new Hashtable();
    private static final Object lock = new Object();    // Dedicated lock object guarding the cache

    /**
     * Each listener drops every cached list, not only the one for the changed media type, and each
     * call to this method registers three more observers.
     */
    public static void registerObservers()
    {
        MediaStoreObserver store = MediaStoreObserver.getInstance();
        store.observeAudioMedia(new ChangeListener()
        {
            @Override
            public final void onChanged()
            {
                clear();
            }
        });
        store.observeVideoMedia(new ChangeListener()
        {
            @Override
            public final void onChanged()
            {
                clear();
            }
        });
        store.observeImageMedia(new ChangeListener()
        {
            @Override
            public final void onChanged()
            {
                clear();
            }
        });
    }

    public static void invalidate()
    {
        BucketCache.clear();
    }

    public static void clear()
    {
        synchronized (lock)
        {
            if (buckets != null)
                buckets.clear();
        }
    }

    /**
     * Returns null both for an identifier never cached and after a clear; createBuckets treats
     * null as a miss. The lock is reentrant, so calling this while already holding it is allowed.
     */
    private static ArrayList getCachedBuckets(String identifier)
    {
        synchronized (lock)
        {
            if (buckets == null)
                return null;
            return (ArrayList) buckets.get(identifier);
        }
    }

    /**
     * The parameter shadows the static map, hence the BucketCache.buckets qualifier. The result is
     * a subList view of the cached list, so callback changes to items persist in the cache.
     */
    private static List applyItemsRange(ArrayList buckets, int start, int count, ItemCallback pred)
    {
        synchronized (lock)
        {
            if (BucketCache.buckets == null || buckets == null)
                return null;

            List list;
            // The end is clamped to the list size: size 10, start 8, count 5 gives len 13, clamped
            // to 10, so items 8 and 9. A count of zero or less leaves start not below len, so the
            // else branch returns everything from start to the end.
            int len = start + count;
            if (len > buckets.size())
                len = buckets.size();
            if (start < len)
                list = buckets.subList(start, len);
            else
                list = buckets.subList(start, buckets.size());

            for (Object item : list)
            {
                MediaItem media = (MediaItem)item;
                // Album art that is not a valid URI is cleared before the callback runs, so
                // callbacks see null instead.
                if (!MediaUriUtil.isValidUri(media.albumArt))
                    media.albumArt = null;
                pred.accept(media);
            }
            return list;
        }
    }

    public static List loadItems(ContentResolver resolver, ArrayList buckets, int start, int count)
    {
        return applyItemsRange(buckets, start, count, new ResolverApplier(resolver));
    }

    public static List loadItemsForBucket(String bucketName, ArrayList buckets, int start, int count)
    {
        return applyItemsRange(buckets, start, count, new BucketNameApplier(bucketName));
    }

    /**
     * Create media item buckets from a specified query
     * @param resolver
     *      The resolver is used to query media store or other supported provider.
     * @param uri
     *      The URI to query.
     * @param identifier
     *      The identifier of the query. If BucketCache already has the result for specified identifier,
     *      it will return the cached result instead of issuing a new query
     * @param projection
     *      A list of which columns to return.
     * @param orderBy
     *      How to order the rows.
     * @param thumbLoader
     *      A loader which loads thumbnails for the created buckets, or null.
     * @return
     *      The created buckets
     */
    public static ArrayList createBuckets(ContentResolver resolver, Uri uri, String identifier, String[] projection,
                                          String selection, String[] selectionArgs, String orderBy,
                                          String idCol, String timestampCol, MediaCursorMapper mapper,
                                          BucketThumbnailLoader thumbLoader)
    {
        // The lock is held through the whole query and build, so concurrent calls for any
        // identifier wait until this one has cached its list.
        synchronized (lock)
        {
            ArrayList buckets = getCachedBuckets(identifier);
            if (buckets != null)
            {
                LogHelper.logMessage("d", tag, "Cached Bucket List, size=" + buckets.size());
            }
            else
            {
                Cursor cursor = null;
                try {
                    // A query that throws IllegalStateException leaves cursor null, so the method
                    // returns null and caches nothing; the next call queries again.
                    cursor = resolver.query(uri, projection, selection, selectionArgs, orderBy);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (cursor == null)
                {
                    LogHelper.logMessage("w", tag, "createBuckets: cursor=null");
                    return null;
                }

                // The id column must exist, or getColumnIndexOrThrow throws; the timestamp column
                // is optional and stays at index -1 when unnamed or missing.
                int idIndex = cursor.getColumnIndexOrThrow(idCol);
                int timestampIndex = -1;
                if (!TextUtils.isEmpty(timestampCol))
                {
                    timestampIndex = cursor.getColumnIndex(timestampCol);
                }
                buckets = new ArrayList();
                int size = cursor.getCount();
                MediaItem item;
                MediaItem prev = null;
                for (int i = 0; i < size; i++)
                {
                    cursor.moveToNext();
                    int id = cursor.getInt(idIndex);
                    long timestamp = -1;
                    if (timestampIndex >= 0)
                    {
                        timestamp = cursor.getLong(timestampIndex);
                    }

                    // Only adjacent rows are compared, so orderBy must group equal ids for them to
                    // merge. Rows (id 5, t 300) then (id 5, t 200): retain is called on the first
                    // and the second is skipped. Rows (5, 100) then (5, 200): the second replaces
                    // the first. Without a timestamp column both are -1, so the later row wins.
                    if (prev != null && id == prev.id) {
                        // Same id as the previous row: skip this row if the previous one is newer.
                        prev.retain();
                        if (prev.timestamp > timestamp) {
                            continue;
                        }
                    }

                    item = mapper.mapRow(cursor, id);
                    item.timestamp = timestamp;

                    if (prev != null && id == prev.id && prev.timestamp <= timestamp) {
                        // The newer row replaces the previous item and takes over its retain count.
                        item.retainCount = prev.retainCount;
                        // prev is the last item added, so removing it and appending the new item
                        // keeps the list's order.
                        buckets.remove(prev);
                    }
                    buckets.add(item);
                    prev = item;
                }
                cursor.close();

                // The resolver and list must be set before getThumbnails, because isConfigured
                // rejects a loader with no list. Items whose mediaKey is absent from the map get
                // null album art, replacing anything the mapper set.
                if (thumbLoader != null)
                {
                    thumbLoader.setResolver(resolver);
                    thumbLoader.setBuckets(buckets);
                    LogHelper.logMessage("d", tag, "Build thumbnail map");
                    HashMap thumbMap = thumbLoader.getThumbnails();
                    if (thumbMap != null)
                    {
                        for (int i = 0, bucketCount = buckets.size(); i < bucketCount; i++)
                        {
                            item = (MediaItem) buckets.get(i);
                            item.albumArt = (String) thumbMap.get(item.mediaKey);
                        }
                    }
                }

                LogHelper.logMessage("d", tag, "Cache " + identifier);
                // An empty result is stored too, and being non-null it counts as a hit on later
                // calls until the cache is cleared.
                BucketCache.buckets.put(identifier, buckets);
                LogHelper.logMessage("d", tag, "Newly generated Bucket List, size=" + buckets.size());
            }   // end else
            return buckets;
        }
    }
}
