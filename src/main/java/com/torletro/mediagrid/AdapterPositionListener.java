/*
 * Relays a SlidingWindow's new item count to the adapter's loader so the layout can resize;
 * nothing happens when there is no loader.
 */
package com.torletro.mediagrid;

final class AdapterPositionListener implements PositionListener {
    final RenderAdapter adapter;

    private AdapterPositionListener(RenderAdapter adapter) {
        this.adapter = adapter;
    }

    AdapterPositionListener(RenderAdapter adapter, byte b) {
        this(adapter);
    }

    @Override
    public final void onPositionChanged(int size) {
        if (adapter.loader != null) {
            adapter.loader.setSize(size, true);
        }
    }
}
