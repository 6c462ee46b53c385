/*
 * Callback for BucketCache.loadItems that resolves each item's album art through the resolver
 * given at construction.
 */
package com.torletro.spark.cache;

import android.content.ContentResolver;

import com.torletro.spark.loader.MediaItem;

final class ResolverApplier implements ItemCallback
{
    private ContentResolver resolver;

    public ResolverApplier(final ContentResolver resolver)
    {
        this.resolver = resolver;
    }

    @Override
    public final void accept(final MediaItem item)
    {
        item.resolveAlbumArt(this.resolver);
    }
}
