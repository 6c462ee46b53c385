/*
 * Turns the loader's slot taps and position notices into RenderAdapter callbacks, but only while
 * the adapter is reloading, which resume sets and pause clears. A tap first marks the slot as
 * pressed. It is then reported either at once or through a request the loader holds until it
 * redraws. When it is reported, a background thread clears the pressed slot 300 ms later.
 */
package com.torletro.mediagrid;

import com.torletro.mediagrid.RenderPackage.PendingRequest;
import com.torletro.mediagrid.RenderPackage.RenderLoader;
import com.torletro.mediagrid.RenderPackage.SlotListener;

final class  AdapterListener implements SlotListener {
    final RenderAdapter adapter;

    private AdapterListener(RenderAdapter adapter) {
        this.adapter = adapter;
    }

    AdapterListener(RenderAdapter adapter, byte b) {
        this(adapter);
    }

    @Override
    public final void onRequest(final int index) {
        if (adapter.loader == null || !adapter.reloading)
            return;
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                        }

                        adapter.setCurrentSlot(-1);
                    }
                }).start();
                if (adapter.callback != null)
                    adapter.callback.onSlotTapped(index);
            }
        };

        adapter.setCurrentSlot(index);

        // The tap is delivered at once on the fast path or when the renderer has a primary;
        // otherwise it waits in the loader.
        if (adapter.useFastPath || adapter.slotRenderer.hasPrimary()) {
            task.run();
        } else {
            final RenderLoader loader = adapter.loader;
            // The loader holds one pending request, so a later tap replaces an earlier one.
            loader.pendingRequest = new PendingRequest(index, task);
            loader.pendingRequest.startTime = -1L;
            if (loader.layout.slotCount != 0)
                loader.invalidate();
        }

    }

    @Override
    public final void onPosition(int index) {
        if (adapter.reloading && adapter.callback != null)
            adapter.callback.onSlotChanged(index);
    }
}
