/*
 * A one-shot receiver that init registers while external storage is unmounted. On the first mount
 * broadcast it unregisters itself and retries init, unless release has run since.
 */
package com.torletro.spark.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torletro.ads.LogHelper;

final class MediaMountReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            context.unregisterReceiver(this);
            // Clearing the field lets a later failed init register a fresh receiver.
            ThumbnailManager.mediaMountReceiver = null;
        } catch (Exception e) {
            LogHelper.logMessage("e", ThumbnailManager.TAG, e.getMessage());
        }

        if (ThumbnailManager.uninitialized.get()) {
            LogHelper.logMessage("e", ThumbnailManager.TAG,
                    "init(): has already been uninitialized");
        } else {
            // init() runs its work again because the failed attempt left no executor.
            ThumbnailManager.init(context);
        }
    }
}
