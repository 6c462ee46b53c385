/*
 * Forwards a tap on a list row to the adapter's row listener, reading the row id from the
 * RowHolder set as the view's tag; taps are dropped while no listener is set.
 */
package com.torletro.browser;

import android.util.Log;
import android.view.View;

final class RowTapListener implements View.OnClickListener {

    final AlbumTrackListAdapter adapter;

    RowTapListener(AlbumTrackListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        if (adapter.rowListener != null) {
            final RowHolder holder = (RowHolder) view.getTag();
            // A row view without a holder tag only logs a warning.
            if (holder == null) {
                Log.w(AlbumTrackListAdapter.TAG, "Row clicked, but w/o holder to know rowId");
            } else {
                Log.v(AlbumTrackListAdapter.TAG, "onClick: " + holder.rowId);
                adapter.rowListener.onRowClick(holder.rowId);
            }
        }
    }
}
