/*
 * Callback for BucketCache.loadItemsForBucket that loads each item's album art using the bucket
 * name given at construction.
 */
package com.torletro.spark.cache;

import com.torletro.spark.loader.MediaItem;

final class BucketNameApplier implements ItemCallback
{
    private String bucketName;

    public BucketNameApplier(String bucketName)
    {
        this.bucketName = bucketName;
    }

    @Override
    public final void accept(final MediaItem item)
    {
        item.loadAlbumArt(this.bucketName);
    }
}
