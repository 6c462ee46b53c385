/*
 * Turns a long press on a track row into onRowLongClick with the index taken from the row's
 * RowHolder tag. It returns true only when the event was forwarded, so it consumes the long press
 * only in that case.
 */
package com.torletro.browser;

import android.util.Log;
import android.view.View;

final class RowLongClickListener implements View.OnLongClickListener {
    final AlbumTrackListAdapter adapter;

    RowLongClickListener(AlbumTrackListAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final boolean onLongClick(View view) {
        boolean res = false;
        if (adapter.rowListener != null) {
            final RowHolder holder = (RowHolder) view.getTag();
            if (holder == null) {
                Log.w(AlbumTrackListAdapter.TAG, "Row clicked, but w/o holder to know rowId");
            }
            else {
                Log.v(AlbumTrackListAdapter.TAG, "onLongClick: " + holder.rowId);
                adapter.rowListener.onRowLongClick(holder.rowId);
                res = true;
            }
        }
       // Returning false lets normal click handling continue when nothing was forwarded.
       return res;
    }
}
