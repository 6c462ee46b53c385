/*
 * Feeds the bucket list to the ThumbnailLoader base so thumbnails are fetched by the items' media
 * keys. BucketCache sets the resolver and list, then calls getThumbnails.
 */
package com.torletro.spark.cache;

import android.util.Log;

import com.torletro.spark.loader.MediaItem;
import com.torletro.spark.loader.ThumbnailLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BucketThumbnailLoader extends ThumbnailLoader
{
    private static final String tag = BucketThumbnailLoader.class.getSimpleName();

    ArrayList buckets = null;

    protected final BucketThumbnailLoader setBuckets(ArrayList buckets)
    {
        this.buckets = buckets;
        return this;
    }

    @Override
    protected final boolean isConfigured()
    {
        if (super.isConfigured())
        {
            if (buckets == null)
            {
                Log.e(tag, "Bucket list has not been set");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected final HashMap getThumbnailsFromSource()
    {
        // A null or empty list yields null, which BucketCache treats as having no thumbnails.
        if (buckets == null || buckets.size() == 0)
            return null;

        // The set drops repeated media keys; adding element 0 before the loop gives the same set
        // as adding every element in it.
        Set ids = new HashSet(buckets.size());
        ids.add(((MediaItem) buckets.get(0)).mediaKey);
        for (int i = 1; i < buckets.size(); i++)
            ids.add(((MediaItem) buckets.get(i)).mediaKey);

        return getThumbnailsByIds(ids);
    }
}
