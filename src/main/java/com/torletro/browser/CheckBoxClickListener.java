/*
 * Handles taps on a row's checkbox by reading the row index from the checkbox's "chkbox_" tag and
 * passing it to the row listener's onRowClick. The adapter's checked list is left unchanged here.
 */
package com.torletro.browser;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

final class CheckBoxClickListener implements View.OnClickListener {

    final AlbumTrackListAdapter adapter;

    CheckBoxClickListener(AlbumTrackListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        if (adapter.rowListener != null) {
            String key = (String)view.getTag();
            if (TextUtils.isEmpty(key)) {
                Log.w(AlbumTrackListAdapter.TAG, "Checkbox clicke, but rowId is unknown");
            }
            else {
                // "chkbox_" is seven characters long, so substring(7) keeps the index; for
                // example, "chkbox_12" gives 12.
                adapter.rowListener.onRowClick(Integer.parseInt(key.substring(7)));
            }
        }
    }
}
