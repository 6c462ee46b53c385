/*
 * ContentObserver that MediaStoreObserver registers for one media URI; each change delivered on
 * the given handler is passed to the listener, with selfChange and the stored URI left unused.
 */
package com.torletro.spark.cache;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

final class UriObserver extends ContentObserver
{
    final ChangeListener listener;
    final MediaStoreObserver outer;
    private Uri uri;

    UriObserver(final MediaStoreObserver outer, final Handler handler, final ChangeListener listener)
    {
        super(handler);
        this.outer = outer;
        this.listener = listener;
    }

    public final ContentObserver setUri(final Uri uri)
    {
        this.uri = uri;
        return this;
    }

    @Override
    public final void onChange(final boolean selfChange)
    {
        this.listener.onChanged();
    }
}
