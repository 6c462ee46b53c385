package com.torletro.spark.cache;

import com.torletro.spark.loader.MediaItem;

/**
 * Applied by BucketCache to each cached MediaItem of a requested range.
 */
interface ItemCallback
{
    void accept(MediaItem item);
}
